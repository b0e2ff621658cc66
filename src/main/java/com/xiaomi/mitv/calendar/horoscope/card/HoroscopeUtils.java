/*
 * Holds the fixed zodiac data for the horoscope card in one shared instance. The constructor fills
 * two lists. The first holds detailed records with date ranges. The second holds simple records,
 * built by pairing four parallel arrays index by index. Every array and list uses the same order,
 * from aquarius through capricorn, so one index selects the same sign everywhere.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

import com.xiaomi.mitv.calendar.R;

import java.util.ArrayList;
import java.util.List;

public class HoroscopeUtils {

    /**
     * Created lazily by getInstance; the constructor is public, so other instances can still be
     * made directly.
     */
    private static HoroscopeUtils instance;
    private List<HoroscopeInfo> mHoroscopeInfo;
    private List<HoroscopeSimpleInfo> mHoroscopeSimpleInfo = new ArrayList<HoroscopeSimpleInfo>();

    /**
     * Icons in the same sign order as mHoroscopeName and mHoroscopeSimpleName; index i of every
     * array must describe the same sign, because initHoroscopeSimpleInfo reads them together.
     */
    public Integer[] mHoroscopeImg={
            R.drawable.horoscope_shuiping,
            R.drawable.horoscope_shuangyu,
            R.drawable.horoscope_baiyang,
            R.drawable.horoscope_jinniu,
            R.drawable.horoscope_shuangzi,
            R.drawable.horoscope_juxie,
            R.drawable.horoscope_shizi,
            R.drawable.horoscope_chunv,
            R.drawable.horoscope_tiancheng,
            R.drawable.horoscope_tianxie,
            R.drawable.horoscope_sheshou,
            R.drawable.horoscope_mojie,
    };

    /**
     * Greyed icon variants, aligned with mHoroscopeImg by index.
     */
    public Integer[] mHoroscopeDisabledImg={
            R.drawable.ic_shuiping_disable,
            R.drawable.ic_shuangyu_disable,
            R.drawable.ic_baiyang_disable,
            R.drawable.ic_jinniu_disable,
            R.drawable.ic_shuangzi_disable,
            R.drawable.ic_juxie_disable,
            R.drawable.ic_shizi_disable,
            R.drawable.ic_chunv_disable,
            R.drawable.ic_tiancheng_disable,
            R.drawable.ic_tianxie_disable,
            R.drawable.ic_sheshou_disable,
            R.drawable.ic_mojie_disable,
    };

    public String[] mHoroscopeName={
            "水瓶座",
            "双鱼座",
            "白羊座",
            "金牛座",
            "双子座",
            "巨蟹座",
            "狮子座",
            "处女座",
            "天秤座",
            "天蝎座",
            "射手座",
            "摩羯座"
    };

    /**
     * Lowercase keys matching the first argument of each HoroscopeInfo entry, in the same order.
     */
    public String[] mHoroscopeSimpleName={
            "aquarius",
            "pisces",
            "aries",
            "taurus",
            "gemini",
            "cancer",
            "leo",
            "virgo",
            "libra",
            "scorpio",
            "sagittarius",
            "capricorn",
    };

    public static HoroscopeUtils getInstance(){
        if(instance == null){
            instance = new HoroscopeUtils();
        }
        return instance;
    }

    /**
     * The array field initializers run before this body, so initHoroscopeSimpleInfo can already
     * read them here.
     */
    public HoroscopeUtils(){
        initHoroscopeInfo();
        initHoroscopeSimpleInfo();
    }

    public List<HoroscopeInfo> getHoroscopeInfo(){
        return mHoroscopeInfo;
    }

    public  List<HoroscopeSimpleInfo> getHoroscopeSimpleInfo(){
        return mHoroscopeSimpleInfo;
    }

    /**
     * Each entry gives a key, the display name and a text range, followed by the same range as
     * four numbers (start month, start day, end month, end day); for example, aries has 3, 21, 4,
     * 19. Capricorn's range crosses the year end, so its end month 1 is smaller than its start
     * month 12.
     */
    public void initHoroscopeInfo(){
        mHoroscopeInfo = new ArrayList<HoroscopeInfo>();
        mHoroscopeInfo.add(new HoroscopeInfo("aquarius","水瓶座","1月20日—2月18日",1,20,2,18));
        mHoroscopeInfo.add(new HoroscopeInfo("pisces","双鱼座","2月19日—3月20日",2,19,3,20));
        mHoroscopeInfo.add(new HoroscopeInfo("aries","白羊座","3月21日—4月19日",3,21,4,19));
        mHoroscopeInfo.add(new HoroscopeInfo("taurus","金牛座","4月20日—5月20日",4,20,5,20));
        mHoroscopeInfo.add(new HoroscopeInfo("gemini","双子座","5月21日—6月21日",5,21,6,21));
        mHoroscopeInfo.add(new HoroscopeInfo("cancer","巨蟹座","6月22日—7月22日",6,22,7,22));
        mHoroscopeInfo.add(new HoroscopeInfo("leo","狮子座","7月23日—8月22日",7,23,8,22));
        mHoroscopeInfo.add(new HoroscopeInfo("virgo","处女座","8月23日—9月22日",8,23,9,22));
        mHoroscopeInfo.add(new HoroscopeInfo("libra","天秤座","9月23日—10月23日",9,23,10,23));
        mHoroscopeInfo.add(new HoroscopeInfo("scorpio","天蝎座","10月24日—11月22日",10,24,11,22));
        mHoroscopeInfo.add(new HoroscopeInfo("sagittarius","射手座","11月23日—12月21日",11,23,12,21));
        mHoroscopeInfo.add(new HoroscopeInfo("capricorn","摩羯座","12月22日—1月19日",12,22,1,19));
    }

    /**
     * Appends instead of replacing, so each further call adds another twelve entries; the loop
     * bound comes from mHoroscopeName, so the other three arrays must be at least that long.
     */
    public void initHoroscopeSimpleInfo(){
        for(int i=0;i < mHoroscopeName.length;i++){
            mHoroscopeSimpleInfo.add(new HoroscopeSimpleInfo(mHoroscopeImg[i],mHoroscopeDisabledImg[i],mHoroscopeName[i],mHoroscopeSimpleName[i]));
        }
    }
}
