package com.norsarix.daemon;

import java.math.BigInteger;

/**
 * Encapsulates statistics for a command.
 *
 */
public class Stats {
    private Object lock = new Object();

    /**
     * BigInteger so that sums of squares cannot overflow. One elapsed value near Long.MAX_VALUE
     * already squares past the long range.
     */
    private BigInteger sumSize = BigInteger.ZERO;
    private BigInteger sumSizeSquared = BigInteger.ZERO;
    private BigInteger sumElapsed = BigInteger.ZERO;
    private BigInteger sumElapsedSquared = BigInteger.ZERO;

    private long successes = 0;
    private long failures = 0;

    /**
     * Creates a pristine set of command statistics.
     */
    Stats() {
    }

    /**
     * Creates a clone of the specified command statistics.
     * @param donor object from which to get statistics
     */
    Stats(Stats donor) {
        // Use a donor copy to avoid holding the lock
        // whilst computing statistics
        synchronized (donor.lock) {
            // BigInteger values are immutable, so sharing them with the donor is enough. Later
            // updates to the donor assign new objects and leave this copy as it was.
            sumSize = donor.sumSize;
            sumSizeSquared = donor.sumSizeSquared;
            sumElapsed = donor.sumElapsed;
            sumElapsedSquared = donor.sumElapsedSquared;

            successes = donor.successes;
            failures = donor.failures;
        }
    }

    /**
     * Updates our statistics with the result of an operation.
     * @param success was operation successful
     * @param size of operation
     * @param elapsed time of operation
     */
    void update(boolean success, int size, long elapsed) {
        // All sums and both counters change only under the lock, so a copy taken under the same
        // lock is consistent.
        synchronized (lock) {
            if (success) {
                successes ++;

                // Failures only bump the counter. Size and time sums cover successes alone.
                BigInteger sizeBigInt = BigInteger.valueOf(size);
                sumSize = sumSize.add(sizeBigInt);
                sumSizeSquared = sumSizeSquared.add(sizeBigInt.multiply(sizeBigInt));

                BigInteger elapsedBigInt = BigInteger.valueOf(elapsed);
                sumElapsed = sumElapsed.add(elapsedBigInt);
                sumElapsedSquared = sumElapsedSquared.add(elapsedBigInt.multiply(elapsedBigInt));
            }
            else {
                failures ++;
            }
        }
    }

    /**
     * Gets the number of times this operation has succeeded.
     * @return number of times this operation has succeeded
     */
    public long getSuccesses() {
        return successes;
    }

    /**
     * Gets the number of times this operation has failed.
     * @return number of times this operation has failed
     */
    public long getFailures() {
        return failures;
    }

    /**
     * Gets the cumulative size of data operated on during successful operations.
     * @return cumulative size of data operated on
     */
    public long getSizeTotal() {
        // longValue() keeps only the low 64 bits if the sum has grown past the long range.
        return sumSize.longValue();
    }

    /**
     * Gets the average size of data operated on during successful operations.
     * @return average size of data operated on
     */
    public double getSizeAverage() {
        // With no successes, 0.0 is returned instead of dividing by zero.
        if (successes == 0) {
            return 0.0;
        }
        else {
            return sumSize.doubleValue() / successes;
        }
    }

    /**
     * Gets the standard deviation of the size of data operated on during successful operations.
     * @return standard deviation of the size of data operated on
     */
    public double getSizeStdDev() {
        if (successes == 0) {
            return 0.0;
        }

        BigInteger successesBigInt = BigInteger.valueOf(successes);

        // Population deviation sqrt((n*sum(x^2) - sum(x)^2) / n^2), with the subtraction done
        // exactly before converting to double. For sizes 2 and 4: n=2, sum=6, squares=20, and
        // 2*20-36=4; 4/2/2=1, so the result is 1.
        return Math.sqrt(sumSizeSquared.multiply(successesBigInt).subtract(sumSize.multiply(sumSize)).doubleValue() / successes / successes);
    }

    /**
     * Gets the cumulative time taken during successful operations.
     * @return cumulative time taken
     */
    public long getElapsedTotal() {
        return sumElapsed.longValue();
    }

    /**
     * Gets the average time taken during successful operations.
     * @return average time taken
     */
    public double getElapsedAverage() {
        if (successes == 0) {
            return 0.0;
        }
        else {
            return sumElapsed.doubleValue() / successes;
        }
    }

    /**
     * Gets the standard deviation of the time taken during successful operations.
     * @return standard deviation of the time taken
     */
    public double getElapsedStdDev() {
        if (successes == 0) {
            return 0.0;
        }

        BigInteger successesBigInt = BigInteger.valueOf(successes);

        // Same formula as getSizeStdDev(), applied to elapsed times.
        return Math.sqrt(sumElapsedSquared.multiply(successesBigInt).subtract(sumElapsed.multiply(sumElapsed)).doubleValue() / successes / successes);
    }
}
