/*
 * Stores the app's data as Java-serialized objects in app-private files, one file per kind of
 * data, with a load and a save method for each. Every load opens its file with openFileInput,
 * reads one object and casts it. Any exception, such as a missing file on first run or a class
 * that no longer matches, is printed and a default is returned instead: an empty collection, a new
 * object or a preset list of unchecked planet ids. Every save overwrites its file with
 * MODE_PRIVATE, then prints and drops any exception. Each load and its save must agree on file
 * name and object type.
 */
package astro.com.synastry.tools;

import android.content.Context;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.DialogFilter.UncheckedPlanets;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.PersonalXartis.DialogFilter.UncheckedPlanetsInXartis;
import astro.com.synastry.Persons.PersonModel;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Saving {

    public static UncheckedPlanetsInXartis loadUncheckedPlanetsXartis(Context context) {
        // Starts as null but is never returned null, because the catch replaces it with defaults.
        UncheckedPlanetsInXartis uncheckedPlanets = null;

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("filteredPlanetsXartis.bin"));
            uncheckedPlanets = (UncheckedPlanetsInXartis) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();

            // The defaults uncheck ids 13 to 21 in the primary list and 11 to 21 in the secondary
            // list, so 11 and 12 are unchecked only in the secondary one.
            uncheckedPlanets = new UncheckedPlanetsInXartis();
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(13);
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(14);
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(15);
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(16);
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(17);
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(18);
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(19);
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(20);
            uncheckedPlanets.uncheckedPlanetIdsPrimary.add(21);

            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(11);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(12);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(13);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(14);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(15);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(16);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(17);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(18);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(19);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(20);
            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(21);
        }

        return uncheckedPlanets;
    }

    /**
     * Overwrites filteredPlanetsXartis.bin, the file that loadUncheckedPlanetsXartis reads back.
     */
    public static void saveXartisPlanets(Context context, UncheckedPlanetsInXartis uncheckedPlanets) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("filteredPlanetsXartis.bin",
                    context.MODE_PRIVATE));
            out.writeObject(uncheckedPlanets);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored id list, or on failure a default of 13 to 17, 20 and 21; 18 and 19 are
     * not in the default.
     */
    public static List loadFilteredHouseTransits(Context context) {
        List houseTransits = null;

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("filteredPlanetsHouseTransits.bin"));
            // The cast only checks for a List. Element types are not checked until the elements
            // are used.
            houseTransits = (List) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();

            houseTransits = new ArrayList();
            houseTransits.add(13);
            houseTransits.add(14);
            houseTransits.add(15);
            houseTransits.add(16);
            houseTransits.add(17);
            houseTransits.add(20);
            houseTransits.add(21);
        }

        return houseTransits;
    }

    /**
     * Saves even an empty list, which later loads as empty rather than falling back to the
     * defaults.
     */
    public static void saveFilteredHouseTransits(Context context, List filteredPlanets) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("filteredPlanetsHouseTransits.bin",
                    context.MODE_PRIVATE));
            out.writeObject(filteredPlanets);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the Xartis loader, builds the defaults first and replaces them only when the read
     * succeeds. The main and secondary lists both uncheck ids 13 to 21.
     */
    public static UncheckedPlanets loadUncheckedPlanetsDaily(Context context) {
            UncheckedPlanets uncheckedPlanets = new UncheckedPlanets();
            uncheckedPlanets.uncheckedMainPlanets.add(13);
            uncheckedPlanets.uncheckedMainPlanets.add(14);
            uncheckedPlanets.uncheckedMainPlanets.add(15);
            uncheckedPlanets.uncheckedMainPlanets.add(16);
            uncheckedPlanets.uncheckedMainPlanets.add(17);
            uncheckedPlanets.uncheckedMainPlanets.add(18);
            uncheckedPlanets.uncheckedMainPlanets.add(19);
            uncheckedPlanets.uncheckedMainPlanets.add(20);
            uncheckedPlanets.uncheckedMainPlanets.add(21);

            uncheckedPlanets.uncheckedSecondaryPlanets.add(13);
            uncheckedPlanets.uncheckedSecondaryPlanets.add(14);
            uncheckedPlanets.uncheckedSecondaryPlanets.add(15);
            uncheckedPlanets.uncheckedSecondaryPlanets.add(16);
            uncheckedPlanets.uncheckedSecondaryPlanets.add(17);
            uncheckedPlanets.uncheckedSecondaryPlanets.add(18);
            uncheckedPlanets.uncheckedSecondaryPlanets.add(19);
            uncheckedPlanets.uncheckedSecondaryPlanets.add(20);
            uncheckedPlanets.uncheckedSecondaryPlanets.add(21);

        try {

            // This file name differs from the impactful set's, so the two filters are stored and
            // loaded separately.
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("saving_filteredplanetsdailytransits2.bin"));
            // If readObject or the cast throws, this assignment never happens and the defaults
            // built above are returned.
            uncheckedPlanets = (UncheckedPlanets) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return uncheckedPlanets;
    }

    /**
     * Writes the file that loadUncheckedPlanetsDaily reads.
     */
    public static void saveDailyTransitPlanets(Context context, UncheckedPlanets uncheckedPlanets) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("saving_filteredplanetsdailytransits2.bin",
                    context.MODE_PRIVATE));
            out.writeObject(uncheckedPlanets);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same defaults and flow as loadUncheckedPlanetsDaily, but with its own file, so
     * the two filters can differ.
     */
    public static UncheckedPlanets loadUncheckedPlanetsImpactful(Context context) {
        UncheckedPlanets uncheckedPlanets = new UncheckedPlanets();
        uncheckedPlanets.uncheckedMainPlanets.add(13);
        uncheckedPlanets.uncheckedMainPlanets.add(14);
        uncheckedPlanets.uncheckedMainPlanets.add(15);
        uncheckedPlanets.uncheckedMainPlanets.add(16);
        uncheckedPlanets.uncheckedMainPlanets.add(17);
        uncheckedPlanets.uncheckedMainPlanets.add(18);
        uncheckedPlanets.uncheckedMainPlanets.add(19);
        uncheckedPlanets.uncheckedMainPlanets.add(20);
        uncheckedPlanets.uncheckedMainPlanets.add(21);

        uncheckedPlanets.uncheckedSecondaryPlanets.add(13);
        uncheckedPlanets.uncheckedSecondaryPlanets.add(14);
        uncheckedPlanets.uncheckedSecondaryPlanets.add(15);
        uncheckedPlanets.uncheckedSecondaryPlanets.add(16);
        uncheckedPlanets.uncheckedSecondaryPlanets.add(17);
        uncheckedPlanets.uncheckedSecondaryPlanets.add(18);
        uncheckedPlanets.uncheckedSecondaryPlanets.add(19);
        uncheckedPlanets.uncheckedSecondaryPlanets.add(20);
        uncheckedPlanets.uncheckedSecondaryPlanets.add(21);

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("saving_filteredplanetsimpactfultransits2.bin"));
            uncheckedPlanets = (UncheckedPlanets) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return uncheckedPlanets;
    }

    /**
     * Writes the file that loadUncheckedPlanetsImpactful reads.
     */
    public static void saveImpactfulTransitPlanets(Context context, UncheckedPlanets uncheckedPlanets) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("saving_filteredplanetsimpactfultransits2.bin",
                    context.MODE_PRIVATE));
            out.writeObject(uncheckedPlanets);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with an empty HashMap, which is what callers get when saving_ghouses.bin is missing
     * or unreadable.
     */
    public static Map loadHouseCusps(Context context) {
        Map houseCusps = new HashMap();

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("saving_ghouses.bin"));
            houseCusps = (Map) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return houseCusps;
    }

    public static void saveHouseCusps(Context context, Map houseCusps) {
        // An empty map is not written, so a stored map is never replaced by an empty one. The
        // check is outside the try, so a null map throws to the caller.
        if (houseCusps.size() == 0)
            return;

        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("saving_ghouses.bin",
                    context.MODE_PRIVATE));
            out.writeObject(houseCusps);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with an empty ArrayList, which is returned when saving_gplanets.bin cannot be read.
     */
    public static List loadPlanetList(Context context) {
        List planets = new ArrayList();

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("saving_gplanets.bin"));
            planets = (List) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return planets;
    }

    public static void savePlanetList(Context context, List planets) {
        // Same rule as saveHouseCusps: an empty list keeps the previous file, and a null list
        // throws to the caller.
        if (planets.size() == 0)
            return;

        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("saving_gplanets.bin",
                    context.MODE_PRIVATE));
            out.writeObject(planets);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads dieleuseis.bin, the file that saveDieleuseis writes.
     */
    public static List loadDieleuseis(Context context) {
        List dieleuseis = new ArrayList();

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("dieleuseis.bin"));
            dieleuseis = (List) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dieleuseis;
    }

    public static void saveDieleuseis(Context context, List dieleuseis) {
        try {
            // Empty lists are skipped. Here the check sits inside the try, so a null list is
            // caught and printed rather than thrown.
            if (dieleuseis.size() == 0)
                return;

            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("dieleuseis.bin",
                    context.MODE_PRIVATE));
            out.writeObject(dieleuseis);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike saveDieleuseis this has no empty check, so saving an empty list makes the next load
     * return an empty monitored list.
     */
    public static void saveMonitoredDieleuseis(Context context, List dieleuseis) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("monitoreddieleuseis.bin",
                    context.MODE_PRIVATE));
            out.writeObject(dieleuseis);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads monitoreddieleuseis.bin, the file that saveMonitoredDieleuseis writes.
     */
    public static List loadMonitoredDieleuseis(Context context) {
        List dieleuseis = new ArrayList();

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("monitoreddieleuseis.bin"));
            dieleuseis = (List) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dieleuseis;
    }

    /**
     * Returns the stored model, or a new OuranosModel when reading fails.
     */
    public static OuranosModel loadOuranos(Context context) {
        OuranosModel ouranos = null;

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("ouranos.bin"));
            ouranos = (OuranosModel) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();

            ouranos = new OuranosModel();
        }

        return ouranos;
    }

    public static void saveOuranos(Context context, OuranosModel ouranos) {
        try {
            // Nothing is written when archived is empty, so an earlier file is kept. A null model
            // or a null archived list throws inside the try and is only printed.
            if(ouranos.archived.size() == 0)
                return;

            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("ouranos.bin",
                    context.MODE_PRIVATE));
            out.writeObject(ouranos);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole person list on every call; getPersonById and updatePerson both go through
     * this.
     */
    public static List loadPersons(Context context) {
        List persons = new ArrayList();

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("persons.bin"));
            persons = (List) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return persons;
    }

    public static PersonModel getPersonById(AstroApplication application, int personId) {
        // -1 stands for the app user's own profile
        if (personId == -1) {
            return application.getSelfPerson();
        }

        // Any other id is looked up in persons.bin. The first match is returned, or null when none
        // matches or the file cannot be read.
        List persons = loadPersons(application);
        Iterator iterator = persons.iterator();

        while (iterator.hasNext()) {
            PersonModel person = (PersonModel) iterator.next();

            if (person.personId == personId) {
                return person;
            }
        }

        return null;
    }

    /**
     * Writes the list even when it is empty, which clears the stored persons.
     */
    public static void savePersons(Context context, List persons) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("persons.bin",
                    context.MODE_PRIVATE));
            out.writeObject(persons);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every entry with the same personId. When none matches, nothing is added and the
     * file is left as it is, so a list that failed to load is never saved over it.
     */
    public static void updatePerson(AstroApplication application, PersonModel person) {
        // Works on a newly deserialized list, so changes reach storage only through savePersons
        // below.
        List persons = loadPersons(application);
        ListIterator iterator = persons.listIterator();
        boolean found = false;

        while (iterator.hasNext()) {
            PersonModel personModel = (PersonModel) iterator.next();

            if (personModel.personId == person.personId){
                // set replaces the element last returned by next, so the list keeps its size and
                // order.
                iterator.set(person);
                found = true;
            }
        }

        if (found)
            savePersons(application, persons);
    }

    /**
     * Overwrites dashboardmsgs.bin with the list, including an empty one.
     */
    public static void saveDashboardMessages(Context context, List messages) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("dashboardmsgs.bin",
                    context.MODE_PRIVATE));
            out.writeObject(messages);
            out.flush(); out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads dashboardmsgs.bin, the file that saveDashboardMessages writes.
     */
    public static List loadDashboardMessages(Context context) {
        List dashboardMessages = new ArrayList();

        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput("dashboardmsgs.bin"));
            dashboardMessages = (List) in.readObject();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dashboardMessages;
    }
}
