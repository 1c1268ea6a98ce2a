package app.compat;

import a7.PartsFactory;

import g7.BackingRegistry;

/**
 * 최종 백킹 타입 선택 팩토리
 */
public class SdkGatedFactory extends PartsFactory {

    /**
     * 안드로이드의 SDK 버전을 가져오는 정적 클래스입니다.
     */
    private static final class SdkVersion {

        /**
         * 현재 안드로이드 SDK 버전을 저장하는 [Integer]입니다.
         *
         * `Build.VERSION.SDK_INT` 값을 리플렉션을 통해 추출하며,
         * 값이 없거나 0 이하일 경우 `null`로 설정됩니다.
         */
        public static final Integer sdkInt;

        static {
            Integer tmp = null;
            try {
                // Reflection keeps this class loadable where android.os.Build is absent; any
                // failure leaves sdkInt null.
                final var c = Class.forName("android.os.Build$VERSION");
                final var field = c.getField("SDK_INT");
                final var obj = field.get(null);

                if (obj instanceof Integer) {
                    tmp = (Integer) obj;
                }
            } catch (Throwable ignored) {
            }

            sdkInt = (tmp != null) && (tmp > 0) ? tmp : null;
        }
    }

    /**
     * SDK 버전이 요구 레벨 이상인지 여부를 반환합니다.
     */
    private boolean isSdkAtLeast(int level) {
        final var s = SdkVersion.sdkInt;

        // An unknown SDK version counts as new enough.
        return (s == null) || (s >= level);
    }

    /**
     * 최종 백킹 레지스트리 생성
     */
    @Override
    public BackingRegistry createBackingRegistry() {
        // Devices without a readable SDK level also get the API 24 registry.
        return (isSdkAtLeast(24)) ? new h7.Api24BackingRegistry() : super.createBackingRegistry();
    }
}
