package astro.com.synastry;

public final class BuildConfig {
}
