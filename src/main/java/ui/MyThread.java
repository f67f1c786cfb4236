/*
 * Thread subclass with a public semaphore object and an empty synchronized wait_until_finish.
 */
package ui;

public class MyThread extends Thread {
    public Object semaphore=new Object();

    public synchronized void wait_until_finish() {
    }
}
