package app.ads;

/** One result of a load, handed to {@link LoadCallback#onLoadResult}. */
public class LoadResult {
}
