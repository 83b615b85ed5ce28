/*
 * Lists the lowercase image extensions jpg, jpeg and png, in a fixed-size list.
 */
package app.ui;

import java.util.Arrays;
import java.util.List;

public final class ImageExtensions
{
    public static final List<String> imageExtensions;
    
    static {
        imageExtensions = Arrays.asList("jpg", "jpeg", "png");
    }
}
