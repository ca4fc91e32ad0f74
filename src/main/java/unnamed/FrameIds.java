/*
 * Shares a table of 21 asset IDs with every class that implements this interface, such as
 * ResourceLoader and Widget.
 */
package unnamed;

public interface FrameIds
{
    final short[] trackFileAssetIds =
    {
        210,
        206,
        207,
        208,
        209,
        211,
        212,
        213,
        214,
        215,
        216,
        223,
        224,
        225,
        226,
        217,
        218,
        219,
        220,
        221,
        222
    };
}
