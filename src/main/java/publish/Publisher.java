/*
 * One generic wrapper method; the supplier's result type passes through publish unchanged.
 */
package publish;

import java.util.function.Supplier;

public interface Publisher {
    /**
     * Runs the work and returns its result.
     */
    <T> T publish(Supplier<T> work);
}
