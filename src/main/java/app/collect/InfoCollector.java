/*
 * A single shared collector keeps three InfoSource objects keyed 1, 2 and 4. collect reads them in
 * the order 1, 2, 4 and returns the first InfoData whose value passes InfoUtil.isValid, or else a
 * new InfoData. collectInfo takes that result, overwrites its value, fills missing ids from the
 * application context, stamps the current time, then hands the same object to every source's fill.
 */
package app.collect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class InfoCollector {
    private static InfoCollector instance = null;
    private Map<Integer, InfoSource> strategies = null;
    private Context appContext = null;

    private InfoCollector(Context context) {
        // Only the application context is stored here, while the three sources are built with the
        // context exactly as passed in.
        this.appContext = context.getApplicationContext();
        this.strategies = new HashMap<>(3);
        this.strategies.put(1, new ConfigSource(context));
        this.strategies.put(2, new NetworkSource(context));
        this.strategies.put(4, new SystemSource(context));
    }

    private InfoData selectFirstValid(List<Integer> priority) {
        if (priority.size() >= 0) {

            for(Integer key : priority) {
                InfoSource source = this.strategies.get(key);
                if (source != null) {
                    InfoData data = source.read();
                    // A source that returns null, or data whose value fails InfoUtil.isValid, is
                    // skipped and the next key in the priority list is tried.
                    if (data != null && InfoUtil.isValid(data.value)) {
                        return data;
                    }
                }
            }
        }

        return new InfoData();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context from the
     * first call is the one kept, and later contexts are ignored.
     */
    public static synchronized InfoCollector getInstance(Context context) {
        if (instance == null) {
            instance = new InfoCollector(context);
        }

        return instance;
    }

    public final InfoData collect() {
        return this.selectFirstValid(new ArrayList<>(Arrays.asList(1, 2, 4)));
    }

    public final void collectInfo(String value) {
        InfoData data = this.collect();
        data.value = value;
        // Ids are filled only when the collected data holds none; one already kept stays.
        if (InfoUtil.isEmpty(data.primaryId)) {
            data.primaryId = InfoUtil.getPrimaryId(this.appContext);
        }

        if (InfoUtil.isEmpty(data.secondaryId)) {
            data.secondaryId = InfoUtil.getSecondaryId(this.appContext);
        }

        data.timestamp = System.currentTimeMillis();
        // HashMap iteration order is unspecified, so fill may not run in the order 1, 2, 4.
        Iterator<Map.Entry<Integer, InfoSource>> iterator = this.strategies.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<Integer, InfoSource> entry = iterator.next();
            entry.getValue().fill(data);
        }

    }
}
