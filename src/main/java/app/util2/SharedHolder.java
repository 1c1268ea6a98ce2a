package app.util2;

/**
 * 공유 객체 홀더 클래스.
 *
 * 이 클래스는 싱글톤 패턴을 사용하여 `Provider` 인터페이스를 구현하는 공유 인스턴스를 제공합니다.
 * 애플리케이션 내에서 공유되는 `Provider` 객체에 대한 전역 접근을 제공하는 데 사용됩니다.
 */
public class SharedHolder implements Provider {
    /**
     * Created eagerly when the class loads, so getInstance() always returns this same object.
     */
    private static final SharedHolder instance = new SharedHolder();

    /**
     * 비공개 생성자.
     *
     * 외부에서 인스턴스 생성을 방지하기 위해 생성자를 비공개로 설정합니다.
     */
    private SharedHolder() {
    }

    /**
     * 싱글톤 인스턴스를 반환합니다.
     *
     * @return 공유 `Provider` 인스턴스.
     */
    public static Provider getInstance() {
        return instance;
    }

}
