/*
 * Stand-in for expect4j.Closure of the customised expect4j library (see Expect4j.java).
 */
package expect4j;

public interface Closure {
	void run(ExpectState state) throws Exception;
}
