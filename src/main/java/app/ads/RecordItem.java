package app.ads;

/** An entry of a {@link RecordList}: it can describe itself in one line. */
public interface RecordItem {
    String describe();
}
