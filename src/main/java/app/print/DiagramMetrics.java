package app.print;

/**
 *  A container to store calculated metrics that are associated with one diagram.
 *
 */
public interface DiagramMetrics {

    /**
     * Used as the diagram's width when it is placed beside text.
     */
    double getLeadSpace();

    double getHeight();

    double getTotalHeight();

    double getWidth();
}
