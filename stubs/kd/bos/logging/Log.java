/*
 * Stand-in for the ERP platform: its logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);
}
