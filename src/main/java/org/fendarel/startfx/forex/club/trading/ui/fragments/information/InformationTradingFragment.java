/*
 * Shows a live summary of the trading account: deposit, current profit or loss, their sum, margin
 * in use, free margin, margin usage percent, and equity as a percent of used margin. initViews
 * caches the seven text views and fills them once. After that, every QuoteTicksListChanged bus
 * event recomputes every value from DataContext and ForexAlgorithmUtils, so the figures move with
 * prices.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class InformationTradingFragment extends BaseFragment {

  private TextView mDeposit;
  private TextView mResult;
  private TextView mSize;
  private TextView mReserve;
  private TextView mAvailable;
  private TextView mUsage;
  private TextView mSizePercent;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_information_billing, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
  }

  @Override
  public void onResume() {
    super.onResume();
    setActionBarTitle(getString(R.string.info_account_info));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        BusProvider.getInstance().post(new PopBackStackEvent(false));
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  @Subscribe
  public void onQuoteTick(DataChangedEvent.QuoteTicksListChanged event) {
    updateInfo();
  }

  /*************************************************** private *******************************************************/

  private void initViews() {
    mDeposit = (TextView) findViewById(R.id.info_deposit);
    mResult = (TextView) findViewById(R.id.info_result);
    mSize = (TextView) findViewById(R.id.info_size);
    mReserve = (TextView) findViewById(R.id.info_reserve);
    mAvailable = (TextView) findViewById(R.id.info_available);
    mUsage = (TextView) findViewById(R.id.info_usage);
    mSizePercent = (TextView) findViewById(R.id.info_size_percent);
    updateInfo();
  }

  private void updateInfo() {
    DataContext dataContext = DataContext.getInstance();

    double deposit = dataContext.getUserInfo().deposit;
    mDeposit.setText(StringFormatUtils.formatDouble(deposit));

    double total = ForexAlgorithmUtils.calculatePL().doubleValue();
    mResult.setText(StringFormatUtils.formatDouble(total));

    // Summed through BigDecimal so that, for example, 0.1 plus 0.2 displays as 0.3 rather than
    // with a binary float tail.
    double totalIncludeDeposit = (BigDecimal.valueOf(deposit).add(BigDecimal.valueOf(total))).doubleValue();
    mSize.setText(StringFormatUtils.formatDouble(totalIncludeDeposit));

    double reserve = ForexAlgorithmUtils.calculateUsedMargin();
    mReserve.setText(StringFormatUtils.formatDouble(reserve));

    double available = ForexAlgorithmUtils.calculateFreeMargin();
    // Written as not-greater-than-zero so that both negative free margin and NaN are shown as 0.
    if(!(available > 0)){
      available = 0;
    }
    mAvailable.setText(StringFormatUtils.formatDouble(available));

    double usage;
    // Usage is used margin as a share of the deposit: a reserve of 250 on a deposit of 1000 gives
    // 25. A zero deposit gives 0 instead of dividing by zero, and values over 100 are capped at
    // 100.
    if(deposit == 0){
      usage = 0;
    }else {
      usage = reserve / deposit * 100;
    }
    if(usage > 100){
      usage = 100;
    }
    mUsage.setText(StringFormatUtils.formatDouble(usage));

    double sizePercent;
    // Equity over used margin: a deposit of 1000, a result of -200 and a reserve of 400 give 800 /
    // 400 * 100 = 200. With no margin in use a dash is shown instead, and the margin-call level
    // from the options is passed to the formatter along with the value.
    if (reserve > 0) {
      sizePercent = (deposit + total) / reserve * 100;
      mSizePercent.setText(StringFormatUtils.formatDouble(sizePercent, dataContext.getOptions().marginCallLevel));
    } else {
      mSizePercent.setText("-");
    }
  }
}
