package util;

public abstract class HtmlSanitizer {

    /**
     * Null gives "". Style and script blocks, with any attributes and over any number of lines,
     * are removed before the general tag pass so their inner text is not left behind. If a
     * replace throws, the input comes back unchanged.
     */
    public static String stripHtml(String html) {
        if (html == null) return "";
        try {
            return html.replaceAll("(?is)<(style|script)(\\s[^>]*)?>.*?</(style|script)>", "")
                    .replaceAll("<.*?>", "")
                    .trim();
        } catch (Throwable ignored) {
        }
        return html;
    }

    /**
     * The iframe patterns accept raw and HTML-escaped forms alike, e.g. "&lt;" or "&#x2F;&#x2F;".
     * If any replace throws, the untouched input is returned.
     */
    public static String stripEmbeds(String html) {
        if (html == null) return "";
        try {
            return html.replaceAll("(?i)(<|&lt;)iframe src=(.|&#39;|&#x27;)http:(//|&#x2F;&#x2F;)www\\.sbnation\\.com(/|&#x2F;)videos(/|&#x2F;)iframe.+(/|&#x2F;)(iframe)*(>|&gt;)", "")
                    .replaceAll("(?i)(<|&lt;)iframe src=(.|&#39;|&#x27;)http:(//|&#x2F;&#x2F;)new\\.livestream\\.com(/|&#x2F;)accounts.+(/|&#x2F;)(iframe)*(>|&gt;)", "")
                    .replaceAll("<script([^'\"]|\"[^\"]*\"|'[^']*')*?</script>", "")
                    .replaceAll("<object([^'\"]|\"[^\"]*\"|'[^']*')*?</object>", "")
                    .replaceAll("\\[embed\\].*?\\[/embed\\]", "")
                    .trim();
        } catch (Throwable ignored) {
        }
        return html;
    }

}
