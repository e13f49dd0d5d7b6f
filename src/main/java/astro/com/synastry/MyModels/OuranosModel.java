/*
 * Collects a user's aspects, transits, monitored items and dashboard messages, and derives
 * filtered views from them. getAspects and getTransits return deduplicated, sorted copies, and the
 * short and long lists are split from those copies. Active and upcoming aspects are chosen by
 * comparing their millis fields to a fixed now. The split, active and upcoming lists are each
 * built on first call and reused after that, so later changes to aspects or transits do not reach
 * them. reconcileMonitored and getComingSoon rebuild their results on every call.
 */
package astro.com.synastry.MyModels;

import astro.com.synastry.Main.FragmentDashBoard.models.DashboardMsg;
import astro.com.synastry.Main.FragmentDashBoard.models.MonitoredDieleusi;
import astro.com.synastry.tools.MyStaticCommon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

public class OuranosModel implements Serializable{
    /**
     * These six lists start null and are filled lazily by their getters; the shown code never
     * resets them.
     */
    private List shortTransits;
    private List longTransits;
    private List activeAspects;
    private List upcomingAspects;

    private List shortAspects;
    private List longAspects;


    /**
     * Captured once when the object is built; every time-window test compares against this
     * instant, not the current clock.
     */
    private final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    public Calendar selectedDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));;

    public List selectedSites = new ArrayList<>();
    public List selectedTypes = new ArrayList<>();

    public final List aspectHistory = new ArrayList<>();

    public final List<Dieleusi> aspects = new ArrayList<>();
    public final List monitored = new ArrayList<>();
    public List<Planet> archived = new ArrayList<>();
    public List<Planet> notifications = new ArrayList<>();

    public Map cache = new HashMap<>();

    public List transits = new ArrayList<>();

    public Map transitIndex = new HashMap<>();


    public List<DashboardMsg> messages = new ArrayList<>();

    public List monitoredAspects = new ArrayList<>();



    // Helper Functions

    // First planets with id 5 and above, except 10, go to the long list
    private void splitAspects(){
        shortAspects = new ArrayList<>();
        longAspects = new ArrayList<>();
        // Splits the deduplicated view from getAspects, not the raw aspects list, so duplicate
        // planet pairs land in only one list.
        for(Dieleusi dieleusi : (List<Dieleusi>)getAspects()){
            if(dieleusi.getFirstPlanet().getPlanetId() >= 5 && dieleusi.getFirstPlanet().getPlanetId() != 10)
                longAspects.add(dieleusi);
            else shortAspects.add(dieleusi);
        }
    }

    private void splitTransits(){
        shortTransits = new ArrayList<>();
        longTransits = new ArrayList<>();
        for(Dieleusi dieleusi : (List<Dieleusi>)getTransits()){
            if(dieleusi.getFirstPlanet().getPlanetId() >= 5 && dieleusi.getFirstPlanet().getPlanetId() != 10)
                longTransits.add(dieleusi);
            else shortTransits.add(dieleusi);
        }
    }

    /**
     * Keeps each monitored item whose aspect has a match in aspects, checked first, or else in
     * transits. It points the item at that matching instance, changing the item in place, and
     * drops items matched in neither.
     */
    @SuppressWarnings("unchecked")
    public List reconcileMonitored(){
        List reconciledList = new ArrayList<>();
        for(MonitoredDieleusi monitoredDieleusi : (List<MonitoredDieleusi>)monitoredAspects){
            if(MyStaticCommon.containsDieleusi(aspects, monitoredDieleusi.aspect)){
                monitoredDieleusi.aspect = MyStaticCommon.findMatchingDieleusi(aspects, monitoredDieleusi.aspect);
                reconciledList.add(monitoredDieleusi);
            } else if(MyStaticCommon.containsDieleusi(transits, monitoredDieleusi.aspect)){
                monitoredDieleusi.aspect = MyStaticCommon.findMatchingDieleusi(transits, monitoredDieleusi.aspect);
                reconciledList.add(monitoredDieleusi);
            }
        }
        return reconciledList;
    }

    /**
     * Builds a new list of the messages whose seen flag is false; messages itself is left
     * unchanged.
     */
    public List getUnreadMessages(){
        List unreadList = new ArrayList<>();
        for(DashboardMsg message : (List<DashboardMsg>)messages){
            if(!message.seen)
                unreadList.add(message);
        }
        return unreadList;
    }






    /**
     * The TreeSet uses the planet-id comparator, so a second aspect with the same pair is not
     * added and the first one inserted wins. The aspect type is ignored: a Sun–Moon square and
     * trine collapse to one. On any exception, such as a null planet, the raw list is returned
     * unsorted with duplicates.
     */
    @SuppressWarnings("unchecked")
    public List getAspects(){
        List singledAspects = new ArrayList();
        try{
            singledAspects.addAll(new TreeSet<Dieleusi>(new Comparator<Dieleusi>(){
                @Override
                public int compare(Dieleusi o1, Dieleusi o2) {
                    // Two aspects count as equal when both planet ids match; others are ordered by
                    // the first planet's id, then the second's.
                    int first = Integer.compare(o1.getFirstPlanet().getPlanetId(), o2.getFirstPlanet().getPlanetId());
                    return first != 0 ? first : Integer.compare(o1.getSecondPlanet().getPlanetId(), o2.getSecondPlanet().getPlanetId());
                }
            })
            {{addAll(aspects);}});
        }catch(Exception e){singledAspects.addAll(aspects);}
        return singledAspects;
    }

    /**
     * Same dedupe and fallback as getAspects, applied to transits.
     */
    @SuppressWarnings("unchecked")
    public List getTransits(){
        List singleTransits = new ArrayList();
        try{
            singleTransits.addAll(new TreeSet<Dieleusi>(new Comparator<Dieleusi>(){
                @Override
                public int compare(Dieleusi o1, Dieleusi o2) {
                    int first = Integer.compare(o1.getFirstPlanet().getPlanetId(), o2.getFirstPlanet().getPlanetId());
                    return first != 0 ? first : Integer.compare(o1.getSecondPlanet().getPlanetId(), o2.getSecondPlanet().getPlanetId());
                }
            })
            {{addAll(transits);}});
        }catch(Exception e){singleTransits.addAll(transits);}
        return singleTransits;
    }

    public List getShortAspects(){
        if(shortAspects == null)
            splitAspects();
        return shortAspects;
    }

    public List getLongAspects(){
        if(longAspects == null)
            splitAspects();
        return longAspects;
    }

    public List getShortTransits(){
        if(shortTransits == null)
            splitTransits();
        return shortTransits;
    }

    public List getLongTransits(){
        if(longTransits == null)
            splitTransits();
        return longTransits;
    }

    /**
     * An aspect is active when its start lies within 24 hours of now, either side, and now is
     * before start plus 10% of the start-to-exact span. Start at now minus 1 h and exact at now
     * plus 19 h give a 20 h span. The limit is then now plus 1 h, so the aspect is active.
     */
    public List<Dieleusi> getActiveAspects(){
        if(activeAspects!=null)
            return activeAspects;
        activeAspects = new ArrayList<>();
        for(Dieleusi dieleusi : (List<Dieleusi>)aspects){
            long exact = dieleusi.exactMillis;
            long start = dieleusi.startMillis;
            long span = (exact - start);
            if(Math.abs(now.getTimeInMillis() - dieleusi.startMillis) < 24 *60*60*1000  && now.getTimeInMillis() < dieleusi.startMillis + span*0.10)
                activeAspects.add(dieleusi);
        }
        return activeAspects;
    }

    public List<Dieleusi> getUpcomingAspects(){
        // Built once; getActiveAspects is called for each candidate, so the active cache is filled
        // here too if it was still empty.
        if(upcomingAspects != null)
            return upcomingAspects;
        upcomingAspects = new ArrayList<>();
        for(Dieleusi dieleusi : (List<Dieleusi>)aspects){
            // exact within a day of now and not already active
            if(dieleusi.exactMillis>0 && Math.abs(dieleusi.exactMillis - now.getTimeInMillis())<24*60*60*1000 && !MyStaticCommon.containsDieleusi(getActiveAspects(), dieleusi))
                upcomingAspects.add(dieleusi);
        }
        return upcomingAspects;
    }

    /**
     * Upcoming transits whose peak time lies within the next 24 hours.
     */
    public List<Dieleusi> getComingSoon(){
        // Reads the raw transits list, so duplicates are kept; an unset peakMillis of -1 gives a
        // negative lead and is excluded.
        List<Dieleusi> comingSoon = new ArrayList<>();
        for(Dieleusi dieleusi : (List<Dieleusi>)transits){
            long ahead = dieleusi.peakMillis - now.getTimeInMillis();
            if(ahead > 0 && ahead < 24*60*60*1000)
                comingSoon.add(dieleusi);
        }
        return comingSoon;
    }



}
