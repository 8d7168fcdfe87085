/* Stand-in for the platform: a data set of query rows, read once. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
