/*
 * Times nested calls on one object: each before pushes the running start time onto a stack that
 * grows by five slots, and after or exception pops it and returns the elapsed milliseconds.
 * Example: before at 100, before at 130, then after at 150 returns 20, and after at 200 returns
 * 100.
 */
package quararix.management;

public class Call {
    private long time;
    private long[] times;
    private int index;

    public Call() {
    }

    public void before() {
        if (time == 0) {
            time = System.currentTimeMillis();
        } else {
            if (times == null) {
                times = new long[5];
            }
            if (index >= times.length) {
                long[] tmp = new long[times.length + 5];
                System.arraycopy(times, 0, tmp, 0, times.length);
                times = tmp;
            }
            times[index++] = time;
            time = System.currentTimeMillis();
        }
    }

    public long after() {
        long result = System.currentTimeMillis() - time;
        if (index > 0) {
            time = times[--index];
        } else {
            time = 0;
        }

        return result;
    }

    public long exception() {
        long result = System.currentTimeMillis() - time;
        if (index > 0) {
            time = times[--index];
        } else {
            time = 0;
        }
        return result;
    }
}
