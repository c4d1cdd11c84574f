package com.meldarix.storygame;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the AIR runtime's part under Robolectric: launches AIRAppEntry, loads an extension's
 * MyExtension by its package (com.zalvolio.&lt;name&gt;), creates its context, calls its
 * "command" function and collects the status events it dispatches.
 */
public class AirHost {
    /** One dispatched status event: extension name, code and level. */
    public static class Event {
        public final String extension, code, level;

        Event(String extension, String code, String level) {
            this.extension = extension;
            this.code = code;
            this.level = level;
        }

        @Override
        public String toString() {
            return extension + " " + code + " " + level;
        }
    }

    public final Activity activity = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
    public final List<Event> events = new ArrayList<>();
    private final Map<String, FREContext> contexts = new HashMap<>();
    private final Map<String, FREFunction> commands = new HashMap<>();
    private final Consumer<Event> onEvent;

    public AirHost(Consumer<Event> onEvent) {
        this.onEvent = onEvent;
    }

    public AirHost() {
        this(e -> { });
    }

    public FREContext load(String name) throws Exception {
        FREExtension extension = (FREExtension) Class.forName("com.zalvolio." + name + ".MyExtension")
                .getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext context = extension.createContext("");
        context.setStatusListener((code, level) -> {
            Event event = new Event(name, code, level);
            events.add(event);
            onEvent.accept(event);
        });
        contexts.put(name, context);
        commands.put(name, context.getFunctions().get("command"));
        return context;
    }

    /** Calls the extension's "command" with args as AIR values, then lets the work settle. */
    public FREObject call(String name, Object... args) throws Exception {
        FREObject result = invoke(name, args);
        settle();
        return result;
    }

    /** Calls the extension's "command" with args as AIR values, loading it on first use. */
    public FREObject invoke(String name, Object... args) throws Exception {
        if (!contexts.containsKey(name)) load(name);
        FREObject[] airArgs = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) airArgs[i] = toAir(args[i]);
        return commands.get(name).call(contexts.get(name), airArgs);
    }

    /** Runs the main looper and waits for background work until nothing new arrives. */
    public void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 5; i++) {
            int before = events.size();
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            Thread.sleep(10);
            quiet = events.size() == before && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /** The last event with this code, or null. */
    public Event last(String code) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).code.equals(code)) return events.get(i);
        }
        return null;
    }

    private static FREObject toAir(Object value) {
        if (value instanceof String) return FREObject.newObject((String) value);
        if (value instanceof Boolean) return FREObject.newObject((Boolean) value);
        if (value instanceof Integer || value instanceof Long) return FREObject.newObject(((Number) value).intValue());
        return FREObject.newObject(((Number) value).doubleValue());
    }
}
