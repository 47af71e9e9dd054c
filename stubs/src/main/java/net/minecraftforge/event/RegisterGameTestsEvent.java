// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.event;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus; listeners name their game-test classes. */
public class RegisterGameTestsEvent extends Event {
    private final Set<Class<?>> classes = new LinkedHashSet<>();

    public RegisterGameTestsEvent() {
    }

    public void register(Class<?> testClass) {
        classes.add(testClass);
    }

    /** The classes registered so far (for the launcher). */
    public Set<Class<?>> classes() {
        return Collections.unmodifiableSet(classes);
    }
}
