/*
 * Declares one Retrofit GET call that sends app version details as query parameters and returns
 * VersionData.
 */
package app.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.alrazo.ticket.retrofit.model.VersionData;

/**
 * 앱 버전 정보 요청
 */
public interface AppVersionApi {
    /**
     * The hashKey value is marked encoded, so Retrofit sends it without URL-encoding it again.
     */
    @GET("newAppVersions")
    Call<VersionData> fetchAppVersions(
            @Query("appVersion") String appVersion,
            @Query("appType") String appType,
            @Query(value = "hashKey", encoded = true) String hashKey,
            @Query("hashKeyType") String hashKeyType);
}
