package app.util2;

/**
 * 공유 객체 인터페이스.
 */
public interface Provider {
}
