/**
 * Picks and caches a JPEG snapshot encoding from the space-separated video.snapshot.encodings
 * system property. It prefers the JPEG entry with the smallest width= value and falls back to the
 * first entry containing jpg or jpeg. The result, which may be null, is stored in a static field.
 */
class SnapshotEncoding
{

    private static String cachedEncoding = null;

    private SnapshotEncoding()
    {
    }

    public static String getSnapshotEncoding()
    {
        // A null result is not treated as cached, so each call reads and parses the property again
        // until some encoding is found.
        if (cachedEncoding != null)
        {
            return cachedEncoding;
        }
        final String[] encodings = TextUtil.splitByChar(System.getProperty("video.snapshot.encodings"),
            ' ');

        cachedEncoding = pickJpegByWidth(encodings);
        if (cachedEncoding == null)
        {
            cachedEncoding = pickJpeg(encodings);
        }

        return cachedEncoding;
    }

    private static String pickJpegByWidth(final String[] encodings)
    {
        String best = null;
        // max starts at Integer.MAX_VALUE so the first width seen wins. E.g. entries with
        // width=640 and width=160 yield the 160 entry, returned in its original case.
        int max = Integer.MAX_VALUE;
        if (encodings == null)
        {
            return null;
        }
        try
        {
            for (int i = 0; i < encodings.length; ++i)
            {
                String encLC = encodings[i].toLowerCase().trim();
                String[] rattrs;
                // Matching runs on the lower-cased, trimmed text, so "JPEG" and "image/jpg" both
                // qualify.
                boolean hasUsableTag = ((encLC.indexOf("jpg") != -1) || (encLC.indexOf("jpeg") != -1));

                if (hasUsableTag)
                {
                    rattrs = TextUtil.splitByString(encLC, "&");
                    for (int j = 0; j < rattrs.length; j++)
                    {
                        if (rattrs[j].startsWith("width="))
                        {
                            int nosize = Integer.parseInt(rattrs[j].substring(6));
                            if (nosize < max)
                            {
                                max = nosize;
                                best = encodings[i];
                            }
                        }
                    }
                }
            }
            return best;

        }
        catch (Exception err)
        {
            err.printStackTrace();
            return null;
        }
    }

    private static String pickJpeg(final String[] encodings)
    {
        if (encodings == null)
        {
            return null;
        }
        for (int i = 0; i < encodings.length; ++i)
        {
            String encLC = encodings[i].toLowerCase().trim();
            if ((encLC.indexOf("jpg") != -1) || (encLC.indexOf("jpeg") != -1))
            {
                return encodings[i];
            }
        }
        return null;
    }
}
