package wishverify;

/**
 * Marks text for Html.fromHtml in the wish screen's highlight colour.
 */
public class WishText {
    public static String highlight(String text) {
        return "<font color='#1677FF'>" + text + "</font>";
    }
}
