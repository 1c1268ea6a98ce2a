package e6;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Kakao share SDK's feed template (an AAR, and needs KakaoTalk). */
public class c_2 {
    public final b_2 content;
    public final List<e6.a_2> buttons;

    c_2(b_2 content, List<e6.a_2> buttons) {
        this.content = content;
        this.buttons = buttons;
    }

    public static a_2 c(b_2 content) {
        return new a_2(content);
    }

    public static class a_2 {
        private final b_2 content;
        private final List<e6.a_2> buttons = new ArrayList<>();

        a_2(b_2 content) {
            this.content = content;
        }

        public a_2 a(e6.a_2 button) {
            buttons.add(button);
            return this;
        }

        public c_2 b() {
            return new c_2(content, buttons);
        }
    }
}
