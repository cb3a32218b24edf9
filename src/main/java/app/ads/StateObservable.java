/*
 * java.util.Observable subclass that adds only a public no-argument constructor.
 */
package app.ads;

import java.util.Observable;

public class StateObservable extends Observable {

    public StateObservable() {
    }
}
