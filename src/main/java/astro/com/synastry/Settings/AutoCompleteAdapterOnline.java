/*
 * Supplies place suggestions for an auto-complete field by querying a Photon geocoding service as
 * the user types. The Filter's performFiltering runs off the main thread, where fetchPlaces builds
 * the request, reads the JSON reply and turns each feature into a MySearchPlaceModel.
 * publishResults then replaces the adapter's items on the main thread. ArrayAdapter uses the list
 * passed to its constructor as its item store, so the clear and add calls there also change
 * places, and getView reads places to draw each row. filteredPlaces is scratch state that every
 * filtering pass reuses.
 */
package astro.com.synastry.Settings;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import astro.com.synastry.MyModels.MySearchPlaceModel;
import astro.com.synastry.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteAdapterOnline extends ArrayAdapter<MySearchPlaceModel> {

    /**
     * Layout resource inflated for each row; it needs place_label and description_label, or the
     * row's text is never set.
     */
    private final int itemLayoutId;
    private final List places;
    private final List filteredPlaces;

    /**
     * places is stored by reference, so the caller's list is the one that filtering later empties
     * and refills.
     */
    public AutoCompleteAdapterOnline(Context context, int itemLayoutId,List places) {
        super(context,itemLayoutId,places);
        this.places = places;
        this.filteredPlaces = new ArrayList();
        this.itemLayoutId = itemLayoutId;
    }


    @Override
    public Filter getFilter() {
        return filter;
    }

    final Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                filteredPlaces.clear();
                // This network call blocks, which works here because Filter runs performFiltering
                // on a worker thread.
                List<MySearchPlaceModel> mySearchPlaceModels = fetchPlaces(constraint);


                filteredPlaces.addAll(mySearchPlaceModels);
                FilterResults filterResults = new FilterResults();
                // A copy of its own, since the next pass clears filteredPlaces while the main
                // thread may still be reading this one.
                filterResults.values = new ArrayList<>(filteredPlaces);
                filterResults.count = filteredPlaces.size();

                return filterResults;


            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                ArrayList<MySearchPlaceModel> list = new ArrayList<MySearchPlaceModel>((ArrayList<MySearchPlaceModel>) results.values);
                // An empty answer keeps the current suggestions instead of clearing them, so a
                // failed or too-short query leaves the last list on screen.
                if (results.count > 0) {
                    clear();
                    for (MySearchPlaceModel c : list) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public String convertResultToString(Object resultValue) {
            try {
                // Picking a suggestion puts only the place name into the text field; anything that
                // is not a MySearchPlaceModel gives an empty string.
                return ((MySearchPlaceModel) (resultValue)).name;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

        }
    };


    // Looks up cities and towns matching the typed text with the Photon geocoder
    private List fetchPlaces(CharSequence constraint) {

        List<MySearchPlaceModel> places = new ArrayList<>();

        // Fewer than three characters skips the request: "Pa" returns an empty list, while "Par"
        // queries the service.
        if (constraint.length() < 3) {
            return places;

        }


        // The query is URL-encoded, capped at 20 results, and limited to city and town places.
        // The service's address is a setting ("photonUrl"), the public service by default.
        String photonUrl = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("photonUrl", "https://photon.komoot.io/api/");
        String urlString = String.format(Locale.US,"%s?q=%s&limit=20&osm_tag=place:city&osm_tag=place:town",photonUrl,Uri.encode(constraint.toString()));
        StringBuilder result = new StringBuilder();
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);

            // Reads one char at a time as UTF-8 until read() returns -1 at the end of the stream.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            int cp;
            while ((cp = rd.read()) >= 0) {
                result.append((char) cp);
            }
            rd.close();
            conn.disconnect();

            JSONObject jsonObj = new JSONObject(result.toString());
            JSONArray jsonArray = jsonObj.getJSONArray("features");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                try {
                    String name = object.getJSONObject("properties").getString("name");
                    String country = object.getJSONObject("properties").getString("country");
                    String state = "";
                    try {
                        // State is optional; when it is absent, the exception is logged and the
                        // place keeps an empty state.
                        state = object.getJSONObject("properties").getString("state");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // GeoJSON stores coordinates as [longitude, latitude], so index 1 is the
                    // latitude and index 0 the longitude.
                    double lat = (double) object.getJSONObject("geometry").getJSONArray("coordinates").get(1);
                    double lon = (double) object.getJSONObject("geometry").getJSONArray("coordinates").get(0);

                    MySearchPlaceModel place = new MySearchPlaceModel(name, country, state, lat, lon);
                    places.add(place);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return places;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(itemLayoutId, null);
        }

        // Reads places, which publishResults refilled through clear and add, so position matches
        // the suggestion shown.
        MySearchPlaceModel place = (MySearchPlaceModel) places.get(position);

        if (place != null) {
            TextView placeLabel = view.findViewById(R.id.place_label);
            TextView descriptionLabel = view.findViewById(R.id.description_label);

            if (placeLabel != null && descriptionLabel != null) {
                placeLabel.setText(place.name);


                // An empty region shows the country alone; otherwise region "Ontario" and country
                // "Canada" show as "Ontario, Canada".
                if (place.region.isEmpty()) {
                    descriptionLabel.setText(place.country);
                } else {
                    descriptionLabel.setText(String.format(( "%s, %s"), place.region, place.country));
                }
            }
        }

        return view;
    }



}
