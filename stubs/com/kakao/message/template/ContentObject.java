/*
 * Only newBuilder fixes title, image URL and link; the description stays null until set, and build
 * copies all four.
 */
package com.kakao.message.template;

/** Stand-in for the Kakao share SDK's ContentObject (an AAR, and needs KakaoTalk). */
public class ContentObject {
    public final String title;
    public final String imageUrl;
    public final LinkObject link;
    public final String description;

    ContentObject(String title, String imageUrl, LinkObject link, String description) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.link = link;
        this.description = description;
    }

    public static Builder newBuilder(String title, String imageUrl, LinkObject link) {
        return new Builder(title, imageUrl, link);
    }

    public static class Builder {
        private final String title;
        private final String imageUrl;
        private final LinkObject link;
        private String description;

        Builder(String title, String imageUrl, LinkObject link) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.link = link;
        }

        /** The SDK spells this setter so. */
        public Builder setDescrption(String description) {
            this.description = description;
            return this;
        }

        public ContentObject build() {
            return new ContentObject(title, imageUrl, link, description);
        }
    }
}
