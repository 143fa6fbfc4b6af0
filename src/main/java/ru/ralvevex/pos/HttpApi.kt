/*
 * Retrofit calls where each request supplies its own URL and optional Authorization header, plus a
 * raw body for writes, and gets back the unparsed response body.
 */
package ru.ralvevex.pos

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Url

interface HttpApi {
  /**
   * A null auth value makes Retrofit send no Authorization header.
   */
  @GET fun read(@Url path: String, @Header("Authorization") auth: String?): Call<ResponseBody>

  @POST fun write(
    @Url path: String,
    @Header("Authorization") auth: String?,
    @Body body: RequestBody,
  ): Call<ResponseBody>

  @PATCH fun patch(
    @Url path: String,
    @Header("Authorization") auth: String?,
    @Body body: RequestBody,
  ): Call<ResponseBody>
}
