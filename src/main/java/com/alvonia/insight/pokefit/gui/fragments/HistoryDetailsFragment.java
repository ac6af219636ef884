/*
 * Shows the details of one recorded session. onCreate rebuilds a PokeSession from the argument
 * bundle that the history list filled in. onCreateView fills a label/value list with formatted
 * figures and loads the session's waypoints from HistoryDatabase, keyed by the start timestamp.
 * Once the child map fragment is ready and then loaded, the camera is fitted to the waypoints, the
 * route is painted as a bitmap ground overlay over the visible region, and start and end markers
 * are added. The ready map is kept in a field so the share menu item can snapshot it; until then,
 * sharing does nothing but the item is still consumed.
 */
package com.alvonia.insight.pokefit.gui.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.adapters.HistoryDetailAdapter;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.data.PokeSessionWaypoint;
import com.alvonia.insight.pokefit.database.HistoryDatabase;
import com.alvonia.insight.pokefit.social.SocialMediaSharing;
import com.alvonia.insight.pokefit.utils.LocalizationUtils;
import com.alvonia.insight.pokefit.utils.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Fragment to show detailed information about a particular session
 */
public class HistoryDetailsFragment extends Fragment {
  // region ----- [ CONST ]-----
  public static final String KEY_sharedElementName = "sharedElementName";
  /**
   * Argument keys shared with the history list, which writes each value with the matching typed
   * put (long, double or int) that onCreate reads back with the same typed get.
   */
  public static final String KEY_timestampOnStart = "timestampOnStart";
  public static final String KEY_timestampOnEnd = "timestampOnEnd";
  public static final String KEY_batteryDrain = "batteryDrain";
  public static final String KEY_transferredData = "transferredData";
  public static final String KEY_caloriesBurned = "caloriesBurned";
  public static final String KEY_distance = "distance";
  public static final String KEY_steps = "steps";
  // endregion

  // region ----- [ MEMBER VARIABLES ] -----
  private ListView mResultsListView;
  /**
   * Header row inflated in onCreateView and attached to the list in fillListViewEntry, before the
   * adapter is set.
   */
  private View mHeader;

  /**
   * The row item representing the currently shown session
   */
  PokeSession mPokeSession;

  /**
   * Transition name of the tapped list row; getString gives null when the key was never put, and
   * it is applied only on API 21 and above.
   */
  private String mTransitionName;

  /**
   * Stays null until onMapReady runs; the share action checks it, so sharing before the map is
   * ready is silently skipped.
   */
  private GoogleMap mGoogleMap;
  // endregion

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create a new session object and add all given data
    mPokeSession = new PokeSession();

    // getArguments() must have been set by the caller; any absent key reads as 0 from these typed
    // getters, which fillListViewEntry then shows as "-".
    mPokeSession.timestampOnStart = getArguments().getLong(KEY_timestampOnStart);
    mPokeSession.timestampOnEnd = getArguments().getLong(KEY_timestampOnEnd);
    mPokeSession.batteryDrain = getArguments().getDouble(KEY_batteryDrain);
    mPokeSession.transferredData = getArguments().getInt(KEY_transferredData);
    mPokeSession.caloriesBurned = getArguments().getInt(KEY_caloriesBurned);
    mPokeSession.distance = getArguments().getLong(KEY_distance);
    // Derived rather than passed, in milliseconds: e.g. start 1,000,000 and end 1,600,000 give
    // 600,000, and it is 0 when both timestamps are missing.
    mPokeSession.duration = (mPokeSession.timestampOnEnd - mPokeSession.timestampOnStart );

    mPokeSession.steps = getArguments().getLong(KEY_steps);

    // Get the shared name of the view that we come from
    mTransitionName = getArguments().getString(KEY_sharedElementName);

    // Without this, onCreateOptionsMenu is never called and the share item does not appear.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_history_detail_fragment, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.menuSharePokeSession) {
      if (mGoogleMap != null) {
        // Snapshot is asynchronous; the bitmap shows the map as currently drawn, including overlay
        // and markers once onMapLoaded has added them.
        mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
          @Override
          public void onSnapshotReady(Bitmap bitmap) {
            SocialMediaSharing.shareSession(bitmap, getContext(), mPokeSession);
          }
        });
      }

      // Consumes the share item even when the map is not ready, so nothing further handles it.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_pokesession_history_detailed, container,
        false);

    // Use the same transition name as the clicked list entry for the shared element transition
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // setTransitionName exists only from API 21, hence the version guard; the matching name lets
      // the row animate into this container.
      LinearLayout detailContainer = (LinearLayout) rootView.findViewById(R.id.detail_container);
      detailContainer.setTransitionName(mTransitionName);
    }

    mResultsListView = (ListView) rootView.findViewById(R.id.speedtest_results_listview);

    // Inflated with the list as parent only for layout params (attach false); addHeaderView adds
    // it later.
    mHeader = inflater.inflate(R.layout.item_speedtest_history_detailed_header, mResultsListView, false);

    // Read once, synchronously, using the start timestamp as the session key; the final local is
    // captured by the map callbacks below.
    final ArrayList<PokeSessionWaypoint> listWaypoints = new HistoryDatabase(getContext()).getWaypointsForSession(mPokeSession.timestampOnStart);

    // Must run after mResultsListView and mHeader are assigned, since it adds the header and sets
    // the adapter on them.
    fillListViewEntry(mPokeSession);

    // The map lives as a nested fragment in this layout, so it is looked up through the child
    // fragment manager.
    final SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.pokesession_map);
    map.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(final GoogleMap googleMap) {
        mGoogleMap = googleMap;

        googleMap.setMyLocationEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // With all gestures off the camera stays where onMapLoaded puts it, so the overlay bitmap,
        // drawn for that one camera position, stays lined up with the map.
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        // The map can be ready before its view is laid out; the camera and the overlay need its
        // size, so they wait until the map has loaded.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
          @Override
          public void onMapLoaded() {
            // Needs more than two waypoints; with zero, one or two, no camera move, overlay or
            // markers are added.
            if(listWaypoints != null && listWaypoints.size() > 2) {
              LatLngBounds.Builder builder = new LatLngBounds.Builder();

              for (PokeSessionWaypoint waypoint : listWaypoints) {
                LatLng latLng = new LatLng(waypoint.latitude, waypoint.longitude);

                builder.include(latLng);
              }

              LatLngBounds bounds = builder.build();
              // 40 dp of margin around the route bounds, converted to pixels.
              int padding = convertDpToPx(40);

              // This form without width and height needs the map view to have been laid out,
              // which is why it runs inside onMapLoaded.
              CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding );
              googleMap.moveCamera(cu);

              // Draw overlay

              BitmapDescriptor overlay = drawOverlay(listWaypoints, googleMap, map.getView().getMeasuredWidth(), map.getView().getMeasuredHeight());

              // The overlay is placed on the visible region right after moveCamera, so the bitmap,
              // sized to the map view, maps pixel for pixel onto the screen points drawOverlay
              // computed from the same projection.
              googleMap.addGroundOverlay(new GroundOverlayOptions().image(overlay).positionFromBounds(googleMap.getProjection().getVisibleRegion().latLngBounds));

              // First and last waypoints in the order the database returned them mark the start
              // and end.
              LatLng mapMarkerStart = new LatLng(listWaypoints.get(0).latitude, listWaypoints.get(0).longitude);
              LatLng mapMarkerEnd = new LatLng(listWaypoints.get(listWaypoints.size() -1).latitude, listWaypoints.get(listWaypoints.size() -1).longitude);

              googleMap.addMarker(new MarkerOptions().position(mapMarkerStart).title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_start)));
              googleMap.addMarker(new MarkerOptions().position(mapMarkerEnd).title("End").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_finish)));
            }
          }
        });
      }
    });

    return rootView;
  }

  /**
   * Projects each consecutive waypoint pair to screen pixels with the map's current projection and
   * draws a segment between them on a bitmap the size of the map view, over a faint grey wash;
   * returns null for fewer than two waypoints.
   */
  private BitmapDescriptor drawOverlay(ArrayList<PokeSessionWaypoint> listWaypoints, GoogleMap googleMap, int width, int height) {
    if(listWaypoints.size() < 2) {
      return null;
    }

    Projection projection = googleMap.getProjection();

    // ARGB_8888 keeps the alpha channel so the map shows through; width and height must be
    // positive or createBitmap throws, which holds here because the map view has been laid out by
    // onMapLoaded.
    Bitmap bitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitMap);

    Paint paint = new Paint();
    paint.setColor(getResources().getColor(R.color.colorPrimary));
    paint.setStrokeWidth(convertDpToPx(5));
    paint.setDither(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setPathEffect(new CornerPathEffect(10));  //rounded corners
    paint.setAntiAlias(true);

    Paint clearPaint = new Paint();
    clearPaint.setColor(Color.GRAY);
    // Alpha 50 of 255 is roughly 20% opaque grey, dimming the map under the route.
    clearPaint.setAlpha(50);

    canvas.drawRect(0, 0, width, height, clearPaint);


    Point point1;
    Point point2;

    // n waypoints give n-1 segments, e.g. 4 waypoints draw 3 lines.
    for (int i = 0; i < listWaypoints.size()-1; i++) {
      PokeSessionWaypoint waypointStart = listWaypoints.get(i);     //current location
      PokeSessionWaypoint waypointEnd = listWaypoints.get(i+1);     //destination

      // toScreenLocation returns pixels relative to the map view, which is the bitmap's coordinate
      // space here.
      point1 = projection.toScreenLocation(new LatLng(waypointStart.latitude, waypointStart.longitude));
      point2 = projection.toScreenLocation(new LatLng(waypointEnd.latitude, waypointEnd.longitude));

      canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
    }

    return BitmapDescriptorFactory.fromBitmap(bitMap);
  }

  private void fillListViewEntry(PokeSession pokeSession) {
    if (pokeSession == null)
      return;

    ArrayList<String[]> entryList = new ArrayList<>();

    String startTimestamp = getResources().getString(R.string.history_results_detailed_list_timestamp_start);
    String startTimestampText = "-";

    // 0 is what a missing argument reads as, so it is shown as "-" rather than formatted as the
    // epoch.
    if (pokeSession.timestampOnStart != 0) {
      startTimestampText = getFormattedTime(pokeSession.timestampOnStart);
    }

    String[] startTimestampEntryList = new String[]{startTimestamp, startTimestampText};
    entryList.add(startTimestampEntryList);

    String endTimestamp = getResources().getString(R.string.history_results_detailed_list_timestamp_end);
    String endTimestampText = "-";

    if (pokeSession.timestampOnEnd != 0) {
      endTimestampText = getFormattedTime(pokeSession.timestampOnEnd);
    }

    String[] endTimestampEntryList = new String[]{endTimestamp, endTimestampText};
    entryList.add(endTimestampEntryList);

    long duration = pokeSession.duration;
    String durationText = getResources().getString(R.string.history_results_detailed_list_duration);
    String durationTextValue = "-";

    // A zero duration, e.g. both timestamps missing, shows "-".
    if (duration != 0) {
      durationTextValue = TimeUtils.formatDuration(duration);     // duration in milliseconds
    }
    String[] durationEntryList = new String[]{durationText, durationTextValue};
    entryList.add(durationEntryList);

    String[] distanceEntryList = new String[]{getResources().getString(R.string.history_results_detailed_list_distance),
        LocalizationUtils.getLocalizedDistance(pokeSession.distance, getContext())};
    entryList.add(distanceEntryList);

    String[] stepsEntryList = new String[]{getResources().getString(R.string.history_results_detailed_list_steps),
        "" + pokeSession.steps};
    entryList.add(stepsEntryList);

    String[] caloriesEntryList = new String[]{getResources().getString(R.string.history_results_detailed_list_calories),
        pokeSession.caloriesBurned + " " + getContext().getResources().getText(R.string.units_calories)};
    entryList.add(caloriesEntryList);

    String[] dataEntryList = new String[]{getResources().getString(R.string.history_results_detailed_list_data),
        String.format("%.2f", Math.round(pokeSession.transferredData / 1000.0F) / 1000.0) + " MB"};
    entryList.add(dataEntryList);

    String[] batteryEntryList = new String[]{getResources().getString(R.string.history_results_detailed_list_battery),
        String.format("%.3f", pokeSession.batteryDrain) + " %"};
    entryList.add(batteryEntryList);

    // The header is added before setAdapter, the order older ListView versions require.
    mResultsListView.addHeaderView(mHeader);
    mResultsListView.setAdapter(new HistoryDetailAdapter(getActivity(), entryList));
  }

  public String getFormattedTime(long timestamp) {

    DateFormat dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM, DateFormat.MEDIUM);
    // DateFormat.format accepts a Number and treats it as milliseconds since the epoch, formatting
    // date and time in medium style for the default locale.
    return dateFormat.format(timestamp);
  }

  private int convertDpToPx(int dp) {
    // Scales by scaledDensity, which also carries the user's font-size setting: e.g. 40 at 2.0
    // gives 80 pixels.
    return Math.round(dp * getResources().getDisplayMetrics().scaledDensity);
  }
}
