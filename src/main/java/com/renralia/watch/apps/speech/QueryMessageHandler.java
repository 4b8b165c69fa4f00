/*
 * Answers voice search queries sent from the watch on the /query/search path and replies to the
 * sender with a result payload. When SpeechResults.ENABLED is set, the keyword is matched against
 * localized phrases and routed to local answer helpers for weather, nearby places, news, jokes,
 * movies, trains, reminders, the stopwatch and media playback. Otherwise the whole query is posted
 * to the search server by QueryRequester. Weather queries first go through the iFlytek
 * TextUnderstander, whose listener then calls WeatherUtil; non-Chinese locales fetch weather by
 * device location instead. The asynchronous callbacks read the shared fields currentMessage,
 * context, keyword and userLocation, which are reset by each onMessageReceived.
 */
package com.renralia.watch.apps.speech;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.common.DebugLog;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.companion.info.GeoLocationCallback;
import com.renralia.speech.location.Location;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.WatchMessenger;
import com.renralia.watch.apps.speech.answer.ResultCallback2;
import com.renralia.watch.apps.speech.answer.JokeSearch;
import com.renralia.watch.apps.speech.answer.MovieSearch;
import com.renralia.watch.apps.speech.answer.NearbySearcher;
import com.renralia.watch.apps.speech.answer.NewsFetcher;
import com.renralia.watch.apps.speech.answer.SpeechResults;
import com.renralia.watch.apps.speech.answer.TrainFetcher;
import com.renralia.watch.apps.speech.answer.WeatherUtil;
import com.renralia.watch.apps.speech.answer.FileLogger;
import com.renralia.watch.common.ByteEncoder;
import com.renralia.watch.common.JsonUtils;
import com.renralia.watch.common.ServerConfig;
import com.renralia.watch.net.JsonRequest2;
import com.renralia.watch.net.QaRequest;
import com.renralia.watch.net.QaRequestBuilder;
import com.renralia.wear.voicesearch.QueryParam;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;

public class QueryMessageHandler implements MessageListener {

    private MessageRouter.MessageEvent currentMessage;
    private Context context;
    private TextUnderstander textUnderstander;
    private String keyword;
    private Toast toast;
    /**
     * Holds the city name from CompanionLocation, refreshed on every query. It is prefixed to the
     * keyword for text understanding and passed to WeatherUtil as the location.
     */
    private String userLocation = "";

    /**
     * Both result paths choose the weather source in the same order. A keyword containing "+" is
     * split into at least three area fields, so "a+b+c" passes a, b and c. A non-Chinese UI
     * language waits for a device location. Otherwise the city name is used. A null result only
     * replaces the understood text with an empty string.
     */
    private TextUnderstanderListener understanderListener = new TextUnderstanderListener() {

        @Override
        public void onResult(final UnderstanderResult result) {
            if (null != result) {
                String text = result.getResultString();
                if (keyword.contains("+")) {
                    String[] split = keyword.split("\\+");
                    WeatherUtil.getWeatherInfosByAreaId(text, split[0], split[1], split[2], keyword, resultCallback);
                } else if (!"zh".equals(context.getResources().getConfiguration().locale.getLanguage())) {
                    CompanionLocation.getInstance().addLocationCallback(locationListener);
                } else {
                    WeatherUtil.getWeatherInfos(text, "", userLocation, keyword, resultCallback);
                }
            } else {
                Log.d("QueryMessageReciver", "understander result:null");
                if (keyword.contains("+")) {
                    String[] split = keyword.split("\\+");
                    WeatherUtil.getWeatherInfosByAreaId("", split[0], split[1], split[2], keyword, resultCallback);
                } else if (!"zh".equals(context.getResources().getConfiguration().locale.getLanguage())) {
                    CompanionLocation.getInstance().addLocationCallback(locationListener);
                } else {
                    WeatherUtil.getWeatherInfos("", "", userLocation, keyword, resultCallback);
                }
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Understanding errors only show a toast with the error code; no reply is sent to the
            // watch.
            showToast("onError Code："	+ error.getErrorCode());
        }
    };

    /**
     * A nonzero init code is reported through the toast, but the understander object is still kept
     * and used for later queries.
     */
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d("QueryMessageReciver", "textUnderstanderListener init() code = " + code);
            if (code != 0) {
                showToast("初始化失败,错误码："+code);
            }
        }
    };
    private static final String searchUrl = "https://" + ServerConfig.HOST + "/search/qa/";
    /**
     * Shared by every local answer helper. A null result sends nothing. Otherwise the result is
     * written to result.txt through FileLogger, then encoded and sent as the reply to
     * currentMessage, the most recently received message.
     */
    private ResultCallback2 resultCallback = new ResultCallback2() {

        @Override
        public void onResult(String result) {
            Log.i("QueryMessageReciver", "result = " + result);
            if (result != null) {
                FileLogger.writeFile("result.txt", result);
                MessageRouter.MessageEvent.sendReply(currentMessage, ByteEncoder.encode(result));
            }

        }
    };
    /**
     * Unregisters itself after the first non-null location, so each registration yields one
     * weather lookup by coordinates. A null location or a failure leaves it registered and sends
     * nothing.
     */
    private GeoLocationCallback locationListener = new GeoLocationCallback() {


        @Override
        public void onLocationReceived(Location location, String s) {
            if (null != location) {
                Log.i("lbj", "onReceiveLocation ");
                WeatherUtil.getWeatherByLatLng("" + location.getCoordinate().getLatitude(), "" + location.getCoordinate().getLongitude(), keyword, resultCallback);
                CompanionLocation.getInstance().removeLocationCallback(this);

            }
        }

        @Override
        public void onFailed() {
        }
    };

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent message) {

        com.renralia.android.wearable.MessageEvent dataEvent = message.getMessage();
        String eventPath = dataEvent.getPath();
        currentMessage = message;
        context = message.getContext();


        // Only this path is handled. The payload is read once as raw text for logging and the
        // emptiness check, and parsed again as QueryParam to get the keyword.
        if ("/query/search".equals(eventPath)) { // 查询
            String code = new String(dataEvent.getData());
            QueryParam queryParam = JSON.parseObject(new String(dataEvent.getData()), QueryParam.class);
            keyword = queryParam.keyword;
            userLocation = CompanionLocation.getInstance().getCityName();
            Log.i("QueryMessageReciver", "path = " + eventPath + "  keyWord = " + keyword + " text = " + code);
            if (!TextUtils.isEmpty(code)) {
                if (SpeechResults.ENABLED) {
                    // Branches are checked in order and the first phrase contained in the keyword
                    // wins. For example, a keyword containing both the weather and remind phrases
                    // is answered as weather.
                    if (keyword.contains(context.getString(R.string.weather))) {
                        // The toast is created here, before the understander exists, because
                        // initListener and understanderListener both report through showToast.
                        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                        if (null == textUnderstander) {
                            //初始化对象
                            textUnderstander = TextUnderstander.createTextUnderstander(context, initListener);
                        }
                        // A query arriving while understanding is still running cancels it and
                        // sends no reply. Otherwise understandText starts with the city name
                        // prefixed. A nonzero return code falls back to the same weather lookups
                        // the listener would make, but without understood text.
                        if (textUnderstander.isUnderstanding()) {
                            textUnderstander.cancel();
                            showToast("取消");
                        } else
                            //开始理解
                        if (0 != textUnderstander.understandText(userLocation + keyword, understanderListener)) {
                            if (keyword.contains("+")) {
                                String[] split = keyword.split("\\+");
                                WeatherUtil.getWeatherInfosByAreaId("", split[0], split[1], split[2], keyword, resultCallback);
                            } else if (!"zh".equals(context.getResources().getConfiguration().locale.getLanguage())) {
                                CompanionLocation.getInstance().addLocationCallback(locationListener);
                            } else {
                                WeatherUtil.getWeatherInfos("", "", userLocation, keyword, resultCallback);
                            }
                        }


                    } else if (keyword.contains(context.getString(R.string.stopwatch))) {
                        MessageRouter.MessageEvent.sendReply(message, ByteEncoder.encode(SpeechResults.buildControlResult(keyword, context.getString(R.string.stopwatch))));
                    } else if (keyword.contains(context.getString(R.string.remind))) {
                        // The reminder is set five minutes ahead: 5 * 60 * 1000 = 300000 ms added
                        // to the current time.
                        String finalResult = SpeechResults.buildReminderResult(System.currentTimeMillis() + 5 * 60 * 1000, keyword, context.getString(R.string.remind));
                        Log.i("QueryMessageReciver", "receiveMessage: " + finalResult);
                        MessageRouter.MessageEvent.sendReply(message, ByteEncoder.encode(finalResult));
                    } else if (keyword.contains(context.getString(R.string.hotel))) {
                        // Nearby searches use the localized category word, or ATM as is, and
                        // ignore the rest of the keyword.
                        NearbySearcher.searchNearby(context.getString(R.string.hotel), resultCallback, WatchMessenger.getInstance());
                    } else if (keyword.contains(context.getString(R.string.food))) {
                        NearbySearcher.searchNearby(context.getString(R.string.food), resultCallback, WatchMessenger.getInstance());
                    } else if (keyword.contains("ATM")) {
                        NearbySearcher.searchNearby("ATM", resultCallback, WatchMessenger.getInstance());
                    } else if (keyword.contains(context.getString(R.string.head_news))) {
                        NewsFetcher.fetchNews(keyword, resultCallback);
                    } else if (keyword.contains(context.getString(R.string.to_the_airport))) {
                        // airport queries are not answered
                    } else if (keyword.contains(context.getString(R.string.tell_a_joke))) {
                        JokeSearch.fetchJokes(keyword, resultCallback);
                    } else if (keyword.contains(context.getString(R.string.new_film))) {
                        MovieSearch.searchMovies("", keyword, resultCallback);
                    } else if (keyword.contains(context.getString(R.string.high_speed_rail))) {
                        // The train query always uses the localized Shanghai and Shenzhen
                        // stations, whatever the keyword says.
                        String startStation = context.getString(R.string.shanghai);
                        String endStation = context.getString(R.string.shenzhen);
                        TrainFetcher.fetchTrainTickets("", startStation, endStation, keyword, resultCallback);
                    } else if (keyword.contains(context.getString(R.string.flight))) {
                        // flight queries are not answered
                    } else if ((keyword.contains("播放") || keyword.contains("打开")) && keyword.contains("+")) {
                        Toast.makeText(context, keyword, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(keyword.substring(0, keyword.lastIndexOf("+")));
                        intent.setDataAndType(uri, "audio/mp3");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else {
                    // Without local answers the query goes to the server. A null parse result or
                    // an empty keyword sends nothing, and any exception is discarded.
                    try {
                        if (queryParam != null && !TextUtils.isEmpty(keyword)) {
                            new QueryRequester(message).sendQuery(queryParam);
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                }


            }

        }
    }

    /**
     * Reuses the single toast created in the weather branch, replacing its text so repeated
     * messages do not stack.
     */
    private void showToast(String s) {
        toast.setText(s);
        toast.show();
    }


    /**
     * Keeps the message it was created for, so its reply goes to that exact message rather than to
     * currentMessage.
     */
    private class QueryRequester {
        private MessageRouter.MessageEvent message;

        private QueryRequester(MessageRouter.MessageEvent message) {
            this.message = message;
        }

        /**
         * Builds a QaRequest tagged help, serializes it to JSON and posts it through the
         * application's shared Volley queue. The call returns at once, and the listeners run when
         * the response arrives.
         */
        private void sendQuery(QueryParam param) {
            QaRequest request = QaRequestBuilder.build(message.getContext(), param, null, "help");
            if (DebugLog.enabled) {
                Log.d("QueryMessageReciver", "processQuery request:\n\t" + request);
            }
            String content = JsonUtils.toJson(request);
            JsonRequest2 jsonRequest = new JsonRequest2(Request.Method.POST, searchUrl, content, successListener(), errorListener());
            CompanionApplication.getInstance().requestQueue.add(jsonRequest);
        }


        /**
         * Forwards the raw response bytes to the watch unchanged; they are decoded only for the
         * debug log.
         */
        private Response.Listener<byte[]> successListener() {
            return new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    if (DebugLog.enabled) {
                        Log.d("QueryMessageReciver", "Success: " + ByteEncoder.decode(response));
                    }
                    MessageRouter.MessageEvent.sendReply(message, response);

                }


            };
        }

        /**
         * Failures are logged only when debug logging is on, and the watch gets no reply for a
         * failed search.
         */
        private Response.ErrorListener errorListener() {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (DebugLog.enabled) {
                        Log.d("QueryMessageReciver", "onErrorResponse() ", error);
                    }
                }
            };
        }


    }
}
