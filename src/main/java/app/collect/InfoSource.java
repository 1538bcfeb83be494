package app.collect;

// A store that keeps one InfoData record
public interface InfoSource {

    // The stored record, or null when the store holds none
    InfoData read();

    // Stores the whole record, replacing the previous one
    void fill(InfoData data);
}
