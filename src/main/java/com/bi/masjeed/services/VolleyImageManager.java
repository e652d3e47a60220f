/*
 * Builds media URLs from ServiceConstants and supplies an ImageLoader. The URL helpers only
 * concatenate. The loader overrides makeImageRequest, so each image it fetches carries the
 * authentication header, the long retry policy and RGB_565 decoding.
 */
package com.bi.masjeed.services;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

public class VolleyImageManager {

    /**
     * Names are appended as given, without URL encoding, so "a.jpg" gives BASE_URL +
     * "/assets/img/post/a.jpg".
     */
    public static String getPostImageUrl(String imageName){
        return ServiceConstants.BASE_URL+ServiceConstants.POST_IMAGE_ENDPOINT+imageName;
    }

    public static String getMosqueImageUrl(String imageName){
        return ServiceConstants.BASE_URL+ServiceConstants.MOSQUE_IMAGE_ENDPOINT+imageName;
    }

    /**
     * Profile images come from RESOURCE_ENDPOINT, "/upload/", not from an assets path.
     */
    public static String getProfileImageUrl(String profileImage) {
        return ServiceConstants.BASE_URL+ServiceConstants.RESOURCE_ENDPOINT+profileImage;
    }

    public static String getVideoURL(String videoName){
        return ServiceConstants.BASE_URL+ServiceConstants.VIDEO_ENDPOINT+videoName;
    }

    /**
     * Each call builds a new BitmapLruCache on the application's one request queue, so loaders
     * from separate calls share no cached bitmaps.
     */
    public static ImageLoader getImageLoaderWithContext(final Context context){

        ImageLoader.ImageCache imageCache = new BitmapLruCache();
        return new ImageLoader(new ServiceManager(context).getRequestQueue(),imageCache){
            @Override
            protected Request<Bitmap> makeImageRequest(final String requestUrl, int maxWidth, int maxHeight, final String cacheKey) {
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel, so
                // transparent areas are not kept.
                ImageRequest imageRequest = new ImageRequest(requestUrl,new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // Stores the bitmap in imageCache under cacheKey and delivers it to the
                        // waiting callers.
                        onGetImageSuccess(cacheKey,response);
                    }
                }, maxWidth, maxHeight, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onGetImageError(cacheKey,error);
                    }
                }){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return Authentication.sharedAuthentication(context).getAuthenticationHeader();
                    }
                };

                // Same 60 s first timeout and single retry as the service calls.
                imageRequest.setRetryPolicy(
                        new DefaultRetryPolicy(60000,1,1)
                );

                return imageRequest ;
            }
        };
    }

}
