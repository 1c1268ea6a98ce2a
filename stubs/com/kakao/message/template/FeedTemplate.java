/*
 * The builder keeps buttons in the order added, and build hands that same list to the template.
 */
package com.kakao.message.template;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Kakao share SDK's FeedTemplate (an AAR, and needs KakaoTalk). */
public class FeedTemplate {
    public final ContentObject content;
    public final List<ButtonObject> buttons;

    FeedTemplate(ContentObject content, List<ButtonObject> buttons) {
        this.content = content;
        this.buttons = buttons;
    }

    public static Builder newBuilder(ContentObject content) {
        return new Builder(content);
    }

    public static class Builder {
        private final ContentObject content;
        private final List<ButtonObject> buttons = new ArrayList<>();

        Builder(ContentObject content) {
            this.content = content;
        }

        public Builder addButton(ButtonObject button) {
            buttons.add(button);
            return this;
        }

        public FeedTemplate build() {
            return new FeedTemplate(content, buttons);
        }
    }
}
