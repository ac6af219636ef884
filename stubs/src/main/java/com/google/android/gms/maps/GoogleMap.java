/*
 * Stand-in for the Google Maps Android API (play-services-maps), which draws only through the
 * Google Play services app that no device here has. A plain background without tiles; ground
 * overlays and markers are drawn over it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<GroundOverlayOptions> groundOverlays = new ArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLngBounds region = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                render(canvas);
            }
        };
    }

    /**
     * Only stored here; the real map shows a location layer and throws SecurityException without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Never read: every map type draws the same plain background here, unlike the real map's
     * tiles.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Runs the callback once, when the map view has been laid out with a size. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            view.post(callback::onMapLoaded);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    callback.onMapLoaded();
                }
            }
        });
    }

    /**
     * Makes the visible region show the update's bounds inside its padding, stretched to fit. As
     * with the real map, a map view without a size yet can't fit bounds.
     */
    public void moveCamera(CameraUpdate update) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
        }
        int width = Math.max(1, view.getWidth() - 2 * update.padding);
        int height = Math.max(1, view.getHeight() - 2 * update.padding);
        // Stretches each axis separately, unlike the real map, which keeps Mercator proportions
        // and picks a zoom level.
        double lonPerPixel = Math.max(1e-9, update.bounds.northeast.longitude - update.bounds.southwest.longitude) / width;
        double latPerPixel = Math.max(1e-9, update.bounds.northeast.latitude - update.bounds.southwest.latitude) / height;
        region = new LatLngBounds(
                new LatLng(update.bounds.southwest.latitude - update.padding * latPerPixel, update.bounds.southwest.longitude - update.padding * lonPerPixel),
                new LatLng(update.bounds.northeast.latitude + update.padding * latPerPixel, update.bounds.northeast.longitude + update.padding * lonPerPixel));
        view.invalidate();
    }

    public Projection getProjection() {
        return new Projection(region, view.getWidth(), view.getHeight());
    }

    public void addGroundOverlay(GroundOverlayOptions options) {
        groundOverlays.add(options);
        view.invalidate();
    }

    /**
     * Returns void here, where the real addMarker returns a Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    /** Renders the map view into a bitmap. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        render(new Canvas(bitmap));
        // Calls back at once, where the real map delivers the snapshot later.
        callback.onSnapshotReady(bitmap);
    }

    private void render(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEF, 0xE0));
        Projection projection = getProjection();
        for (GroundOverlayOptions overlay : groundOverlays) {
            Bitmap image = overlay.getImage().getBitmap(view.getResources());
            Point southwest = projection.toScreenLocation(overlay.getBounds().southwest);
            Point northeast = projection.toScreenLocation(overlay.getBounds().northeast);
            canvas.drawBitmap(image, null, new Rect(southwest.x, northeast.y, northeast.x, southwest.y), null);
        }
        for (MarkerOptions marker : markers) {
            Bitmap icon = marker.getIcon().getBitmap(view.getResources());
            Point point = projection.toScreenLocation(marker.getPosition());
            // Centers the icon on the position; the real default anchor is the icon's bottom
            // centre.
            canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, null);
        }
    }
}
