package eldano.sinde.baselibrary.chat;

import java.util.List;
import java.util.Map;

/**
 * What an STChatView draws: the chart type, the labels spread along the x axis, and the y series by
 * name, each a list of numbers drawn at even steps from left to right.
 */
public class ChatStyle {
    public final int type;
    public final List<?> xLabels;
    public final Map<?, ?> ySeries;

    public ChatStyle(int type, List<?> xLabels, Map<?, ?> ySeries) {
        this.type = type;
        this.xLabels = xLabels;
        this.ySeries = ySeries;
    }
}
