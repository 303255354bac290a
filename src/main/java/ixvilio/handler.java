/*
 * Loads a Clojure namespace when the class initialises and forwards main, toString, clone, equals
 * and hashCode to functions held in that namespace's vars. Each call reads its var afresh, so
 * rebinding a function changes behaviour without reloading the class. An unbound var falls back to
 * Object's version, except for main, which throws.
 */
package ixvilio;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * minesweeper-webapp.handler
 */
public class handler {
    /**
     * internPrivate finds or creates each var, so these fields are non-null even before the
     * namespace defines the functions.
     */
    private static final Var mainVar =
        Var.internPrivate("minesweeper-webapp.handler", "-main");
    private static final Var hashCodeVar =
        Var.internPrivate("minesweeper-webapp.handler", "-hashCode");
    private static final Var equalsVar =
        Var.internPrivate("minesweeper-webapp.handler", "-equals");
    private static final Var cloneVar =
        Var.internPrivate("minesweeper-webapp.handler", "-clone");
    private static final Var toStringVar =
        Var.internPrivate("minesweeper-webapp.handler", "-toString");

    static {
        // Loading the namespace here, before any method can run, is what binds the vars.
        RT.var("clojure.core", "load").invoke("/minesweeper_webapp/handler");
    }

    // Each override delegates to the bound Clojure fn, falling back to Object's behaviour when unbound.
    @Override
    public String toString() {
        Var f = toStringVar;
        Object fn = f.isBound() ? f.get() : null;
        return fn != null ? (String) ((IFn) fn).invoke(this) : super.toString();
    }

    @Override
    public Object clone() {
        try {
            Var f = cloneVar;
            Object fn = f.isBound() ? f.get() : null;
            return fn != null ? ((IFn) fn).invoke(this) : super.clone();
        } catch (Throwable t) {
            // Typing rethrow's result as RuntimeException lets this be a throw statement, so no
            // return is needed after the catch.
            throw rethrow(t);
        }
    }

    @Override
    public boolean equals(Object other) {
        Var f = equalsVar;
        Object fn = f.isBound() ? f.get() : null;
        return fn != null ? ((Boolean) ((IFn) fn).invoke(this, other)).booleanValue() : super.equals(other);
    }

    @Override
    public int hashCode() {
        Var f = hashCodeVar;
        Object fn = f.isBound() ? f.get() : null;
        // intValue truncates a wider result, so a Long of 2^32 + 5 becomes 5.
        return fn != null ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.hashCode();
    }

    public static void main(String[] args) {
        Var f = mainVar;
        Object fn = f.isBound() ? f.get() : null;
        if (fn != null) {
            ((IFn) fn).applyTo(RT.seq(args));
        } else {
            throw new UnsupportedOperationException(
                "minesweeper-webapp.handler/-main not defined");
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
