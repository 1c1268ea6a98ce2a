package app.network;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit의 [Converter.Factory]를 구현하는 클래스로, [ResponseBody]가 빈 바디인 경우 `null`을 반환하도록 변환하는 팩토리입니다.
 *
 * 이 팩토리는 Retrofit 요청의 응답 바디가 비어 있을 때 `null`을 반환하여,
 * 불필요한 변환 작업을 방지하고 반환 값이 없는 요청을 매끄럽게 처리할 수 있도록 합니다.
 */
public final class NullableBodyConverterFactory extends Converter.Factory {

    /**
     * 주어진 타입과 어노테이션을 기반으로 [ResponseBody]를 변환하는 [Converter]를 반환합니다.
     *
     * 주어진 타입과 어노테이션을 분석하여, [ResponseBody]의 바디가 비어 있을 경우 `null`을 반환하는
     * [Converter]를 생성합니다. 그렇지 않을 경우, 다음 변환기를 사용하여 변환을 수행합니다.
     *
     * @param type 변환할 대상 타입.
     * @param annotations 변환에 사용될 어노테이션.
     * @param retrofit [Retrofit] 인스턴스.
     *
     * @return [ResponseBody]를 변환하는 [Converter] 객체.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(
            @NonNull Type type,
            @NonNull Annotation[] annotations,
            @NonNull Retrofit retrofit
    ) {
        // Looked up once when this converter is created; Retrofit fails at that point if no later
        // factory can handle the type.
        final var nextConverter = retrofit.nextResponseBodyConverter(this, type, annotations);

        // The returned converter only short-circuits empty bodies. All other decoding is left to
        // the next factory.
        return new Converter<ResponseBody, Object>() {

            /**
             * [ResponseBody]를 변환하는 메서드입니다.
             *
             * 응답 바디가 비어 있으면 `null`을 반환하고, 그렇지 않으면 다음 변환기를 사용하여
             * 응답을 변환합니다.
             *
             * @param value 변환할 [ResponseBody] 객체.
             *
             * @return 변환된 객체 또는 빈 바디인 경우 `null`.
             *
             * @throws IOException 변환 중 발생할 수 있는 예외.
             */
            @Override
            public Object convert(@NonNull ResponseBody value) throws IOException {
                // Only an explicit length of 0 yields null. An unknown length (-1, e.g. chunked
                // responses) is still passed to the next converter.
                return value.contentLength() == 0L ? null : nextConverter.convert(value);
            }
        };
    }
}
