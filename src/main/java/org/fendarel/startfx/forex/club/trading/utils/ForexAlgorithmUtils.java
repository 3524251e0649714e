/*
 * Computes a position's profit or loss, its stop-loss and take-profit prices, used and free
 * margin, and lot sizes, reading quotes, open positions, instruments and the deposit from a shared
 * DataContext. A position's result is its price move in ticks, times its direction sign, times a
 * tick price that divides lot times one tick value by a quote-currency rate. Summed results give
 * the P/L. Free margin is the deposit minus used margin plus that P/L. The maximal lot spends the
 * free margin across the instrument's leverage intervals, and presets and the default lot are
 * rounded fractions of it.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.classes.BitOptions;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.LeverageInterval;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;

public class ForexAlgorithmUtils {

	/**
	 * Fetched once when the class loads, so every method reads whatever quotes, positions and user
	 * info the context holds at the moment it is called.
	 */
	private static DataContext sDataContext = DataContext.getInstance();

	public static BigDecimal calculatePositionResult(PositionDL position){

		double price = getLastTickOrPriceForPosition(position);
		return calculatePositionResult(position, price);
	}

	private static double getLastTickOrPriceForPosition(PositionDL position) {
		QuoteTickRT quoteTickRT = sDataContext.getLastQuoteTick(position.instrumentDL.name);
		return quoteTickRT == null ? position.price.doubleValue() : quoteTickRT.value.doubleValue();
	}

	/**
	 * Takes (quote − open price) / one tick value × direction sign × tick price, rounded HALF_UP
	 * to 2 places. For example, with open 1.1000, quote 1.1010, tick value 0.0001, sign 1 and tick
	 * price 1.0, the result is 10 ticks × 1.0 = 10.00.
	 */
	public static BigDecimal calculatePositionResult(PositionDL position, double quote){

		BigDecimal result;

		// The check is on the stored last tick, not on the quote argument, so a position on an
		// instrument with no tick yet is worth zero whatever quote is passed in.
		if (sDataContext.getLastQuoteTick(position.instrumentDL.name) == null){
			result = BigDecimal.ZERO;
		} else {
			try {
				double tickPrice = calculateTickPrice(position);

				double priceOfOpen = position.price.doubleValue();
				int directionOfPosition = position.directionSign();

				result = roundToBigDecimal((quote-priceOfOpen)
						/position.instrumentDL.getOneTickValue()*directionOfPosition
						*tickPrice, 2);

			} catch (CrossQuoteNotFoundException e) {
				// A missing conversion rate gives zero instead of failing the whole P/L sum.
				return BigDecimal.ZERO;
			}
		}

		return result;
	}

    /**
     * Each position result is already rounded to 2 places, and the double total is rounded again
     * to absorb binary drift.
     */
    public static BigDecimal calculatePL() {
        List<PositionDL> positions = sDataContext.getOpenPositions();
        double pl = 0;
        for (PositionDL positionDL : positions) {
            pl += calculatePositionResult(positionDL).doubleValue();
        }
        return roundToBigDecimal(pl, 2);
    }


	public static double getStopLosePrice(PositionDL position) {
		double price = Double.NaN;
		double tickPrice;
		try {
			tickPrice = calculateTickPrice(position);
			if (tickPrice == 0){
				return price;
			}
		} catch (CrossQuoteNotFoundException e) {
			return price;
		}
		// stopLossVolume is a money amount. Dividing it by the tick price gives ticks, and
		// multiplying by one tick value gives a price distance. For example, 50 / 10 × 0.0001 =
		// 0.0005, so a LONG opened at 1.1000 gets 1.0995. Math.abs makes the sign of the volume
		// irrelevant.
		double distance = Math.abs(position.stopLossVolume.doubleValue() / tickPrice * position.instrumentDL.getOneTickValue());
		price = (position.type == PositionDL.PositionType.LONG) ? position.price.doubleValue() - distance : position.price.doubleValue() + distance;

        price = roundToDouble(price,position.instrumentDL.numberOfDecimalDigits);
		return price;
	}

	public static double getTakeProfitPrice(PositionDL position) {
		double price = Double.NaN;
		double tickPrice;
		try {
			tickPrice = calculateTickPrice(position);
			if (tickPrice == 0){
				return price;
			}
		} catch (CrossQuoteNotFoundException e) {
			return price;
		}
		// Mirrors the stop-loss but on the opposite side: above the open price for LONG and below
		// it for any other type, rounded to the instrument's digits.
		double distance = Math.abs(position.takeProfitVolume.doubleValue() / tickPrice * position.instrumentDL.getOneTickValue());
		price = (position.type == PositionDL.PositionType.LONG) ? position.price.doubleValue() + distance : position.price.doubleValue() - distance;
        price = roundToDouble(price,position.instrumentDL.numberOfDecimalDigits);
		return price;
	}


    /* Расчёт лотов */

    public static long[] calculatePresets(InstrumentDL instr) {
        double maxLot = calculateMaxLot(instr);
        double minLot = calculateMinLot(instr);

        // Slot 0 is the rounded minimal lot, slots 1–4 are 5%, 10%, 30% and 50% of the maximal
        // lot, and slot 5 is the rounded maximal lot. roundLot throws when the maximal lot exceeds
        // 100000 steps.
        long[] result = new long[6];

        result[0] = roundLot(minLot, instr.stepLot);
        result[1] = calculatePreset(0.05d, result[0], maxLot, instr.stepLot);
        result[2] = calculatePreset(0.10d, result[0], maxLot, instr.stepLot);
        result[3] = calculatePreset(0.30d, result[0], maxLot, instr.stepLot);
        result[4] = calculatePreset(0.50d, result[0], maxLot, instr.stepLot);
        result[5] = roundLot(maxLot, instr.stepLot);
        FLog.v("calculateMaxLot", "После округления " + result[5]);
        FLog.v("calculateMaxLot", "-----------------------------------------------------");

        return result;
    }

    /**
     * For example, percent 0.05, maxLot 300 and step 10 give 15, which rounds down to 10, then is
     * raised to minLot if smaller.
     */
    private static long calculatePreset(double percent, long minLot, double maxLot, long step) {
        long res = roundLot(percent*maxLot, step);
        if (res < minLot) {
            res = minLot;
        }
        return res;
    }

    /**
     * минимальный лот для рассчётного значения
     */
    public static double calculateMinLot(InstrumentDL instr) {
        // Uses the step lot, not the instrument's minLot field.
        return instr.stepLot;
    }

    /**
     * Free margin is spent starting from the current used margin. An interval whose end already
     * covers used plus free margin converts the remainder and stops. An interval ending between
     * them converts only the part up to its end and advances. Intervals ending below the used
     * margin add nothing. For example, with used 100, free 400 and ends 200 and 1000, 100 is
     * converted at the first rate and 300 at the second.
     */
    public static double calculateMaxLot(InstrumentDL instr) {
        double MarPos;
        double FreeMargin;
        double MaxLot = 0;

        MarPos = calculateUsedMargin();
        FreeMargin = calculateFreeMargin();
        List<LeverageInterval> leverages = instr.leverages;
        for (int i = 0; i < leverages.size(); i++) {
            double end = leverages.get(i).end;
            if (MarPos + FreeMargin <= end) {
                MaxLot += getMaximalLot(instr, leverages.get(i), FreeMargin);
                break;
            } else if ((MarPos + FreeMargin > end) && (MarPos <= end)) {
                double tmp = end-MarPos;
                MarPos += tmp;
                FreeMargin -= tmp;
                MaxLot += getMaximalLot(instr, leverages.get(i), tmp);
            }
        }

        return getMaxLot(instr, MaxLot);
    }

    private static double getMaximalLot(InstrumentDL instr, LeverageInterval leverage, double freeMargin) {
        // With leverage, the lot is margin × leverage, so 100 × 100 = 10000. Without it, the lot
        // is stepLot × margin / per-step margin, so 1000 × 100 / 50 = 2000.
        return instr.useLeverage ? leverage.leverage * freeMargin :
                instr.stepLot * freeMargin/leverage.margin;
    }

    private static double getMaxLot(InstrumentDL instr, double maxLot) {
        // Caps the lot at maxLotDeal. Because of the negated comparison, a NaN lot also yields
        // maxLotDeal.
        return !(instr.maxLotDeal > maxLot) ? instr.maxLotDeal : maxLot;
    }

    public static long calculateRoundedMaxLot(InstrumentDL instr) {
        // Truncates to a whole lot and then down to a step multiple, so 1234.7 with step 100 gives
        // 1200.
        long maxLot = (long)calculateMaxLot(instr);
        return maxLot - maxLot % instr.stepLot;
    }

    public static long calculateRoundedLot(InstrumentDL instr, long lot) {
        long result;
        long maxLot = calculateRoundedMaxLot(instr);
        // Rounds to the nearest step multiple, rounding up when the remainder is at least half a
        // step (integer division). Only an upward result is capped at the rounded maximum. With
        // step 100, 1250 becomes 1300 and 1249 becomes 1200.
        if ((lot%instr.stepLot != 0) && (lot % instr.stepLot >= instr.stepLot/2)) {
            result = lot - lot % instr.stepLot + instr.stepLot;
            if (result > maxLot) {
                result = maxLot;
            }
        } else {
            result = lot - lot % instr.stepLot;
        }
        return result;
    }

    public static double calculateFreeMargin() {
        double deposit = sDataContext.getUserInfo().deposit;
        double margin = calculateUsedMargin();
        // calculatePL prices every open position again at its last tick.
        double pl = calculatePL().doubleValue();
        return deposit-margin + pl;
    }

    public static double calculateUsedMargin() {
        List<PositionDL> positions = sDataContext.getOpenPositions();
        double sumMargin = 0;
        for (PositionDL positionDL : positions) {
            // Each position's margin depends on the margin already summed for earlier positions,
            // so list order decides which leverage interval a position lands in.
            sumMargin += calculateMarginPos(positionDL, sumMargin);
        }
        return sumMargin;
    }

    /**
     * Converts the lot to margin interval by interval, starting at sumMargin. If the whole
     * remaining lot fits below the interval's end, its margin is returned. Otherwise the interval
     * is filled up to its end, and the lot that part covers is removed before moving on. Example:
     * sumMargin 0, lot 30000, leverage 100 up to 200, then leverage 50: 200 covers 20000, and the
     * remaining 10000 / 50 adds 200, so the total is 400. A lot beyond the last interval returns
     * only the margin up to its end.
     */
    public static double calculateMarginPos(PositionDL positionDL, double sumMargin) {
        double marginPos = 0;
        double lotPos = positionDL.lot;
        double end;
        double margin = sumMargin;

        InstrumentDL instr = positionDL.instrumentDL;

        List<LeverageInterval> leverages = instr.leverages;
        for (int i = 0; i < leverages.size(); i++) {
            end = leverages.get(i).end;
            if (margin <= end) {
                double tmp;
                if (instr.useLeverage) {
                    tmp = lotPos / leverages.get(i).leverage;
                } else {
                    tmp = lotPos / instr.stepLot * leverages.get(i).margin;
                }
                if (margin + tmp <= end) {
                    marginPos += tmp;
                    return marginPos;
                } else {
                    tmp = end - margin;
                    marginPos += tmp;
                    margin = sumMargin + marginPos;
                    if (instr.useLeverage) {
                        lotPos -= tmp * leverages.get(i).leverage;
                    } else {
                        lotPos -= tmp / leverages.get(i).margin * instr.stepLot;
                    }
                }
            }
        }
        return marginPos;
    }



    public static long roundLot(double lot, long step) {
        // Floors first, so a fractional maximum never rounds up past what the margin allows.
        long flooredLot = (long)Math.floor(lot);
        return roundLot(flooredLot, step);
    }

    /**
     * The grid coarsens as the lot grows: a single step up to 10 steps, then 5, 10, 100 and 1000
     * steps. For example, with step 1000, 37400 falls in the ≤100000 band and becomes 35000. Above
     * 100000 steps it throws.
     */
    public static long roundLot(long lot, long step) {
        long result;
        if ( lot <= 10 * step) {
            result = lot - lot % step;
        } else if (lot <= 100 * step) {
            result = lot - lot % ( 5 * step);
        } else if (lot <= 1000 * step) {
            result = lot - lot % (10 * step);
        } else if (lot <= 10000 * step) {
            result = lot - lot % (100 * step);
        } else if (lot <= 100000 * step) {
            result = lot - lot % (1000 * step);
        } else {
            throw new RuntimeException("lot overflow");
        }
        return result;
    }


    public static double calculateDefaultLot(InstrumentDL instr) {
		double maxLot = roundLot(calculateMaxLot(instr), instr.stepLot);

        double minLot = roundLot(calculateMinLot(instr), instr.stepLot);

        FLog.v("calculateMaxLot", "После округления " + maxLot);
        FLog.v("calculateMaxLot", "-----------------------------------------------------");

		// With no previous position, the default is 10% of the rounded maximum, but never below
		// the minimal lot.
		if (sDataContext.getLastPosition() == null){
            long lotPercent = roundLot(maxLot * 0.1d, instr.stepLot);
            if (lotPercent < roundLot(minLot, instr.stepLot)) {
                maxLot = roundLot(minLot, instr.stepLot);
            } else {
                maxLot =  roundLot(maxLot * 0.1d, instr.stepLot);
            }
		} else {
            // This branch requires a previous position, because convertLastDealLot reads it
            // unconditionally.
            double lotPrevios = convertLastDealLot(instr);

            // a previous lot above the maximal lot is limited to the maximal lot
            if (!(maxLot < lotPrevios)) {
                if (minLot > lotPrevios) {
                    maxLot = minLot;
                } else {
                    maxLot = lotPrevios;
                }
            }
		}

		return maxLot;
	}

    /**
     * When either instrument lacks leverage, the previous lot is expressed as a whole count of
     * units of the previous instrument and then multiplied by this instrument's step lot.
     * Otherwise the previous lot carries over unchanged.
     */
    public static double convertLastDealLot(InstrumentDL instr) {
        double lot;

        InstrumentDL lastInstrument = InstrumentDL.findInstrumentById(sDataContext.getInstruments(),
                sDataContext.getLastPosition().instrumentDL.instrId);
        if (!instr.useLeverage || !lastInstrument.useLeverage) {
            long k = calculateLotRatio(lastInstrument, sDataContext.getLastPosition().lot);
            lot = k * calculateMinLot(instr);
        } else {
            lot = sDataContext.getLastPosition().lot;
        }
        return lot;
    }

    /**
     * Divides by the smaller of minLot and stepLot and truncates. For example, lot 2500 with
     * stepLot 1000 and minLot 1000 gives 2.
     */
    public static long calculateLotRatio(InstrumentDL previousInstr, double lot) {
        long k;
        if (previousInstr.minLot > previousInstr.stepLot) {
            k = (long)(lot/previousInstr.stepLot);
        } else {
            k = (long)(lot/previousInstr.minLot);
        }
        return k;
    }

    /**
     * Same clamping as calculateDefaultLot when a previous position exists, but with the previous
     * instrument and lot passed in instead of read from the context.
     */
    public static double recalculateDefaultLot(InstrumentDL lastInstrument, InstrumentDL instr, double lot) {
        double maxLot = roundLot(calculateMaxLot(instr), instr.stepLot);
        double minLot = roundLot(calculateMinLot(instr), instr.stepLot);
        FLog.v("calculateMaxLot", "После округления " + maxLot);
        FLog.v("calculateMaxLot", "-----------------------------------------------------");

        double lotPrevios = convertLastDealLot(lastInstrument, instr, lot);

        // a previous lot above the maximal lot is limited to the maximal lot
        if (!(maxLot < lotPrevios)) {
            if (minLot > lotPrevios) {
                maxLot = minLot;
            } else {
                maxLot = lotPrevios;
            }
        }
        return maxLot;
    }

    public static double convertLastDealLot(InstrumentDL previousInstr, InstrumentDL newInstr, double lot) {
        double lotNew;

        if (!newInstr.useLeverage || !previousInstr.useLeverage) {
            long k = calculateLotRatio(previousInstr, lot);
            lotNew = k * calculateMinLot(newInstr);
        } else {
            lotNew = lot;
        }
        return lotNew;
    }

    public static double calculateDefaultLimit() {
        double deposit = sDataContext.getUserInfo().deposit;
        // 30% of the deposit, rounded to 2 places.
        return roundToDouble(0.3*deposit, 2);
    }

    public static double calculateMinLimitValue(InstrumentDL instr, long lot) {
        // lot / stepLot is long division, so 2500 with step 1000 counts as 2 steps × minLimitPL.
        return roundToDouble(lot/instr.stepLot * instr.minLimitPL, instr.numberOfDecimalDigits);
    }


	/**
	 * Adds the open position's profit on this instrument to the base limit. A loss counts as zero.
	 */
	public static double calculateMinLimitValueForProfit(InstrumentDL instr, long lot) {
		PositionDL positionDL = sDataContext.getOpenPositionForInstrument(instr);
		double pl;

		if (positionDL == null){
			pl = 0;
		} else {
			pl = calculatePositionResult(positionDL).doubleValue();
			if (pl < 0){
				pl = 0;
			}
		}
		return roundToDouble(pl + lot / instr.stepLot * instr.minLimitPL,
                instr.numberOfDecimalDigits);
	}

	public static double calculateMinLimitValueForLoss(InstrumentDL instr, long lot) {
		PositionDL positionDL = sDataContext.getOpenPositionForInstrument(instr);
		double pl;

		if (positionDL == null){
			pl = 0;
		} else {
			pl = calculatePositionResult(positionDL).doubleValue();
			if (pl > 0){
				pl = 0;
			}
		}
        // Subtracting a negative result raises the limit by the loss: a base of 20 with a P/L of
        // −12.5 gives 32.5. A profit counts as zero.
        return roundToDouble(lot/instr.stepLot * instr.minLimitPL - pl, instr.numberOfDecimalDigits);
	}



	static double calculateTickPrice(PositionDL position) throws CrossQuoteNotFoundException {
		InstrumentDL instrument = position.instrumentDL;
		double volume = position.lot;
		double oneTickValue = instrument.getOneTickValue();
		double quoteValRateToUSDN = calculateRateQuoteValToUSD(instrument);
		// The money value of a one-tick move for this lot, scaled by the quote-currency rate. For
		// example, lot 10000 × 0.0001 / 1 gives 1.0.
		return volume * oneTickValue / quoteValRateToUSDN;
	}

	/**
	 * A direct pair quoted in USD uses a rate of 1. In the cross case, crossQuote is only tested
	 * for emptiness. The rate comes from the instrument whose name equals quoteVal, inverted when
	 * that instrument is reverse. A missing instrument or tick throws.
	 */
	static double calculateRateQuoteValToUSD(InstrumentDL instrument)
			throws CrossQuoteNotFoundException {

		double rate = 1;
		// An empty crossQuote means a direct pair. When its quote currency is not USD, the pair's
		// own last tick is used as the rate. A rate instrument with no tick yet has no rate, as
		// one that is not found.
		if (instrument.crossQuote.equalsIgnoreCase("")){
			if (!instrument.quoteVal.equalsIgnoreCase("USD"))
			{
				QuoteTickRT tick = sDataContext.getLastQuoteTick(instrument.name);
				if (tick == null){
					throw new CrossQuoteNotFoundException();
				}
				rate = tick.value.doubleValue();
			}
		} else{
			InstrumentDL quoteValInstrument = InstrumentDL.findInstrumentByName(sDataContext.getInstruments(), instrument.quoteVal);
			QuoteTickRT quoteValTick = quoteValInstrument == null ? null : sDataContext.getLastQuoteTick(quoteValInstrument.name);
			if (quoteValTick != null ){
				if (quoteValInstrument.isReverse){
					rate = 1/quoteValTick.value.doubleValue();
				} else{
					rate = quoteValTick.value.doubleValue();
				}
			} else {
				throw new CrossQuoteNotFoundException();
			}
		}

		return rate;
	}


	/**
	 * Checked and private: every caller turns it into zero or NaN instead of letting it escape.
	 */
	private static class CrossQuoteNotFoundException extends Exception {
	}

    public static BigDecimal roundToBigDecimal(double value, int scale) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below,
        // rounds HALF_UP to 2.67.
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    public static double roundToDouble(double value, int scale) {
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }


	public static BigDecimal calculateCommissionToReturn(PositionDL positionDL, double priceOfQuote) {
		// Returns the position's stored returnCommission only when the return condition holds,
		// otherwise zero.
		return isNeedReturnCommission(positionDL, priceOfQuote) ? positionDL.returnCommission: BigDecimal.ZERO;
	}

	public static BigDecimal calculateCommissionToReturn(PositionDL positionDL) {
		double price = getLastTickOrPriceForPosition(positionDL);
		return  calculateCommissionToReturn(positionDL, price);
	}

	private static boolean isNeedReturnCommission(PositionDL positionDL) {
		double price = getLastTickOrPriceForPosition(positionDL);
		return isNeedReturnCommission(positionDL, price);
	}

	private static boolean isNeedReturnCommission(PositionDL positionDL, double priceOfQuote) {
		boolean isNeedReturn = false;
		// An empty context never returns commission. Otherwise it returns commission when the
		// option bit is set and the result at the given price is at or below fixedPL.
		if (!sDataContext.isEmpty()){
			BitOptions tradeOptions = sDataContext.getOptions().traderOptions;
			double currentPL = calculatePositionResult(positionDL, priceOfQuote).doubleValue();
			// trader option bit 3 enables the commission return
			isNeedReturn = tradeOptions.isSet(3)
							&& (currentPL <= positionDL.fixedPL.doubleValue());

		}
		return isNeedReturn;
	}


	public static BigDecimal calculateCommission(InstrumentDL instrument){
            BigDecimal commission = instrument.commission;
            BigDecimal stepLot = BigDecimal.valueOf(instrument.stepLot);

            // Commission per step lot: 0.5 with stepLot 1000 gives 500.0, keeping the commission's
            // scale, since valueOf of a long has scale 0.
            return commission.multiply(stepLot);
	}


}
