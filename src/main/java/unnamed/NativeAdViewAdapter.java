/*
 * Exposes a NativeAdMapper through the NativeAdStub interface. Most getters forward directly.
 * Views and containers are wrapped into WrappedObject handles on the way out and unwrapped back to
 * Views on the way in. Image assets become NativeImage values holding the drawable, URI, scale,
 * width and height. Absent values map to null, except that images become an empty list and a
 * missing star rating becomes -1.0. Tracking, impression and destroy calls pass straight through
 * to the mapper.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class NativeAdViewAdapter extends NativeAdStub {
    private final NativeAdMapper adapter;

    @Override
    public final void trackView(WrappedObject view, WrappedObject clickableAssets, WrappedObject nonClickableAssets) {
        // Both asset arguments must unwrap to HashMaps; any other type throws ClassCastException
        // here.
        HashMap clickableViews = (HashMap) WrapperUtil.unwrap(clickableAssets);
        HashMap nonClickableViews = (HashMap) WrapperUtil.unwrap(nonClickableAssets);
        this.adapter.trackViews((View) WrapperUtil.unwrap(view), clickableViews, nonClickableViews);
    }

    @Override
    public final VideoControllerHandle getVideoController() {
        // The video source is read twice; a null source means no controller, and null is returned.
        if (this.adapter.getVideoSource() != null) {
            return this.adapter.getVideoSource().getController();
        }
        return null;
    }

    @Override
    public final ImageHandle getIcon() {
        AdImage icon = this.adapter.getIcon();
        // A null icon yields null; otherwise a new NativeImage is built on each call.
        if (icon != null) {
            return new NativeImage(icon.getDrawable(), icon.getUri(), icon.getScale(), icon.getWidth(), icon.getHeight());
        }
        return null;
    }

    @Override
    public final String getAdvertiser() {
        return this.adapter.getAdvertiser();
    }

    @Override
    public final String getBody() {
        return this.adapter.getBody();
    }

    @Override
    public final String getCallToAction() {
        return this.adapter.getCallToAction();
    }

    public NativeAdViewAdapter(NativeAdMapper adapter) {
        this.adapter = adapter;
    }

    @Override
    public final WrappedObject getAdChoicesView() {
        View view = this.adapter.getAdChoicesView();
        // A null view is returned as null instead of being wrapped, so callers can test for
        // absence.
        if (view == null) {
            return null;
        }
        return WrapperUtil.wrap(view);
    }

    @Override
    public final WrappedObject getMediaView() {
        View view = this.adapter.getMediaView();
        if (view == null) {
            return null;
        }
        return WrapperUtil.wrap(view);
    }

    @Override
    public final WrappedObject getAdContainer() {
        // The container is an Object, not necessarily a View, and is wrapped as is.
        Object container = this.adapter.getAdContainer();
        if (container == null) {
            return null;
        }
        return WrapperUtil.wrap(container);
    }

    @Override
    public final String getPrice() {
        return this.adapter.getPrice();
    }

    @Override
    public final String getStore() {
        return this.adapter.getStore();
    }

    @Override
    public final List getImages() {
        List<AdImage> images = this.adapter.getImages();
        // Always returns a new list, empty when the mapper has no images, so callers need no null
        // check.
        ArrayList nativeImages = new ArrayList();
        if (images != null) {
            for (AdImage image : images) {
                nativeImages.add(new NativeImage(image.getDrawable(), image.getUri(), image.getScale(), image.getWidth(), image.getHeight()));
            }
        }
        return nativeImages;
    }

    @Override
    public final boolean hasVideo() {
        return this.adapter.hasVideo();
    }

    @Override
    public final void untrackView(WrappedObject view) {
        // The wrapper must hold a View, or the cast throws ClassCastException.
        this.adapter.untrackView((View) WrapperUtil.unwrap(view));
    }

    @Override
    public final boolean hasOverlay() {
        return this.adapter.hasOverlay();
    }

    @Override
    public final double getStarRating() {
        // -1.0 stands in for "no rating" when the mapper returns null; a rating of 4.5 passes
        // through as 4.5.
        return this.adapter.getStarRating() != null ? this.adapter.getStarRating().doubleValue() : -1.0d;
    }

    @Override
    public final float getAspectRatio() {
        return this.adapter.getAspectRatio();
    }

    @Override
    public final float getScale() {
        return this.adapter.getScale();
    }

    @Override
    public final float getDuration() {
        return this.adapter.getDuration();
    }

    @Override
    public final void recordImpression(WrappedObject view) {
        this.adapter.recordImpression((View) WrapperUtil.unwrap(view));
    }

    @Override
    public final AdChoicesHandle getAdChoices() {
        // No AdChoices handle is supplied by this adapter.
        return null;
    }

    @Override
    public final String getHeadline() {
        return this.adapter.getHeadline();
    }

    @Override
    public final Bundle getExtras() {
        return this.adapter.getExtras();
    }

    @Override
    public final void destroy() {
        this.adapter.destroy();
    }
}
