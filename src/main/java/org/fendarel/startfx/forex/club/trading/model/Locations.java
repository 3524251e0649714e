/*
 * Holds the country, region and city arrays that Gson fills from JSON keys, then links them into a
 * tree and looks entries up by display name. buildObjectGraph must run first: it gives each
 * Country its regions and cities, each Region its cities, and each City its parent Region, and it
 * builds the per-language name maps that getLocalizedName and toString read. Country and Region
 * display names follow the default locale's language, while City names come straight from the
 * data. All three sort by that display text through compareTo.
 */
package org.fendarel.startfx.forex.club.trading.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Locations {

    public Country[] Countries;
    public Region[] Regions;
    public City[] Cities;

    /**
     * Linking is driven only by countries, so a region whose countryID matches no country never
     * gets its city list or name map built, and its cities keep a null region.
     */
    public void buildObjectGraph(){
        for (Country c : Countries) {
            c.buildObjectGraph(Regions, Cities);
        }
    }

    /**
     * Matches against toString, which for a country is its name in the default locale's language,
     * so one string may find a country under one locale and not under another; returns the first
     * match or null.
     */
    public Country getCountryByName(String name){
        for (Country country : Countries) {
            if (country.toString().equals(name)) {
                return country;
            }
        }
        return null;
    }

    /**
     * Uses the same locale-dependent match as getCountryByName, applied to each region's localized
     * name; returns the first match or null.
     */
    public Region getRegionByName(String name){
        for (Region region : Regions) {
            if (region.toString().equals(name)) {
                return region;
            }
        }
        return null;

    }
    /**
     * Cities match on their raw City field, which does not depend on locale; returns the first
     * match or null.
     */
    public City getCityByName(String name){
        for (City city : Cities) {
            if (city.toString().equals(name)) {
                return city;
            }
        }
        return null;

    }


    /**
     * Receives the per-language name object under the JSON key LANG; a language absent from the
     * data leaves its field null.
     */
    public class LanguageTranslation {
        @SerializedName("en")
        public String en;

        @SerializedName("ru")
        public String ru;

        @SerializedName("cn")
        public String cn;

        @SerializedName("pt")
        public String pt;

        @SerializedName("sp")
        public String sp;
    }


    public class Country  implements Comparable{
        @SerializedName("ID")
        public int id;

        @SerializedName("ISO3")
        public String name;

        @SerializedName("LANG")
        public LanguageTranslation localizedNames;


        private HashMap<String, String> mLocalizedNames;
        private List<Region> mRegions;
        private List<City> mCities;

        public List<Region> getRegions(){
            return mRegions;
        }

        public List<City> getCities(){
            return mCities;
        }

        /**
         * Both lists are rebuilt from scratch, so a repeated call replaces them rather than
         * appending. The country's cities are gathered only through its matching regions, after
         * each region has linked its own cities, so a city reaches a country only by way of its
         * region.
         */
        void buildObjectGraph(Region[] allRegions, City[] allCities){
            mRegions = new ArrayList<>();
            mCities = new ArrayList<>();
            for (Region region : allRegions) {
                if(region.countryID==id){
                    mRegions.add(region);
                    region.buildObjectGraph(allCities);
                    for(City city : region.getCities()){
                        mCities.add(city);
                    }
                }
            }

            // Re-keys the JSON language codes to the codes Locale.getLanguage returns, so cn
            // becomes zh and sp becomes es; any other language finds no entry and getLocalizedName
            // returns null.
            mLocalizedNames = new HashMap<>(5);
            mLocalizedNames.put("ru", localizedNames.ru);
            mLocalizedNames.put("en", localizedNames.en);
            mLocalizedNames.put("zh", localizedNames.cn);
            mLocalizedNames.put("pt", localizedNames.pt);
            mLocalizedNames.put("es", localizedNames.sp);
        }

        public String getLocalizedName(String isoTag){
            return mLocalizedNames.get(isoTag);
        }

        @Override
        public String toString(){
            // Example: under a Spanish default locale getLanguage gives es, so the name comes from
            // the sp field.
            return getLocalizedName(Locale.getDefault().getLanguage());

        }

        @Override
        public int compareTo(Object another) {
            // String.compareTo orders by character code and is case-sensitive, not locale
            // collation.
            return toString().compareTo(another.toString());
        }
    }

    public class Region implements Comparable{
        @SerializedName("ID")
        public int id;

        @SerializedName("Country_ID")
        public int countryID;

        @SerializedName("LANG")
        public LanguageTranslation localizedNames;

        @SerializedName("FXBankID")
        public int fxBankId;

        private HashMap<String, String> mLocalizedNames;
        private List<City> mCities;

        public List<City> getCities(){
            return mCities;
        }

        /**
         * Called only from Country.buildObjectGraph; collects every city whose regionId equals
         * this id and sets its back-reference, so City.getRegion stays null until this runs.
         */
        void buildObjectGraph(City[] allCities){
            mCities = new ArrayList<>();
            for (City city : allCities) {
                if(city.regionId==id){
                    mCities.add(city);
                    city.setRegion(this);
                }
            }
            // Same language re-keying as Country, so region names follow the default locale in the
            // same way.
            mLocalizedNames = new HashMap<>(5);
            mLocalizedNames.put("ru", localizedNames.ru);
            mLocalizedNames.put("en", localizedNames.en);
            mLocalizedNames.put("zh", localizedNames.cn);
            mLocalizedNames.put("pt", localizedNames.pt);
            mLocalizedNames.put("es", localizedNames.sp);
        }

        public String getLocalizedName(String isoTag){
            return mLocalizedNames.get(isoTag);
        }

        @Override
        public String toString(){
            return getLocalizedName(Locale.getDefault().getLanguage());

        }

        @Override
        public int compareTo(Object another) {
            return toString().compareTo(another.toString());
        }

    }

    public class City implements Comparable{
        @SerializedName("ID")
        public int id;

        @SerializedName("Region_ID")
        public int regionId;

        @SerializedName("City")
        public String Name;


        /**
         * Set only by Region.buildObjectGraph; it stays null before linking or when no linked
         * region claims this city.
         */
        private Region mRegion;
        public Region getRegion(){
            return mRegion;
        }

        void setRegion(Region region){
            mRegion = region;
        }

        @Override
        public String toString(){
            return Name;
        }

        @Override
        public int compareTo(Object another) {
            return toString().compareTo(another.toString());
        }
    }
}
