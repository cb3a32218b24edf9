/*
 * Callback that receives load results through onLoadResult and completion through onLoadComplete.
 */
package app.ads;

public interface LoadCallback {
    void onLoadResult(LoadResult loadResult);
    void onLoadComplete();
}
