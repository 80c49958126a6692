/*
 * Defines the app's HTTP interface to its backend: a factory that builds a Retrofit proxy over
 * OkHttp, the interface whose annotated methods map to endpoints, and the plain classes Gson turns
 * into request bodies or fills from replies. A caller gets a Client from getClient and builds one
 * of the *Data classes; most of these copy the user id and session token from a User. It then
 * passes that object with a Callback. Retrofit writes the object's field names as JSON keys and
 * parses the reply into the class named in the callback's type. Calls typed Callback<Response> get
 * the raw HTTP response with no body conversion. getClient keeps nothing between calls, so each
 * Client it returns is independent.
 */
package com.quavavex.quavavex;

import android.content.Context;
import android.os.Build;

import com.quavavex.quavavex.model.BraintreeCreditCard;
import com.quavavex.quavavex.model.QuavavexChat;
import com.quavavex.quavavex.model.QuavavexContent;
import com.quavavex.quavavex.model.Product;
import com.quavavex.quavavex.model.Reservation;
import com.quavavex.quavavex.model.SignupFlow;
import com.quavavex.quavavex.model.Tutor;
import com.quavavex.quavavex.model.User;
import com.google.gson.annotations.SerializedName;
import com.newrelic.agent.android.instrumentation.retrofit.RetrofitInstrumentation;
import com.squareup.okhttp.OkHttpClient;
import com.stripe.android.model.Token;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Holds no instance state; it only groups the factory, the endpoint interface and the wire
 * classes, all of them static.
 */
public class QuavavexClient {
    /**
     * The system property that points the app at another backend, such as a local test server.
     */
    public static final String ENDPOINT_PROPERTY = "quavavex.endpoint";

    /**
     * Builds a fresh adapter, OkHttpClient and proxy on each call and caches none of them. The
     * endpoint property is read at that moment, so a client made before the property is set keeps
     * using the built-in default host.
     */
    public static Client getClient() {
        // Build the rest adaptor
        RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(System.getProperty(ENDPOINT_PROPERTY, "https://api.example"));
        OkHttpClient okHttpClient = new OkHttpClient();
        // OkClient adapts the OkHttp client to the client type Retrofit 1 expects, and the adapter
        // sends every request through it.
        OkClient okClient = new OkClient(okHttpClient);
        // The instrumentation helper takes the OkClient and returns the builder to build from. The
        // result is reassigned so the adapter is built from what the helper returned, not from the
        // earlier reference.
        builder = RetrofitInstrumentation.setClient(builder, okClient);
        RestAdapter adapter = builder.build();
        // create returns a runtime proxy. Each interface call builds a request from that method's
        // annotations and arguments, runs it asynchronously and reports the result to the
        // Callback.
        return adapter.create(Client.class);
    }

    // Retrofit client interface, used for the REST service
    public interface Client {
        /**
         * The User is sent as the JSON body. The callback receives a new User parsed from the
         * reply, not the object that was passed in.
         */
        @POST("/users")
        void createAccount(@Body User user, Callback<User> cb);

        @POST("/updateEmail")
        void updateEmail(@Body User user, Callback<Response> cb);

        /**
         * GET calls put credentials in the query string. Retrofit 1 skips a query parameter whose
         * value is null, so a null session token yields a request without that key rather than the
         * text null.
         */
        @GET("/users")
        void getUser(@Query("userId") String userId, @Query("sessionToken") String sessionToken, Callback<User> cb);

        /**
         * The reply is a QuavavexChat.Container rather than a chat. The chat taken from it
         * supplies the chat id that the ChatData payloads below read.
         */
        @POST("/createChatRequest")
        void createChat(@Body CreateChatData createChatData, Callback<QuavavexChat.Container> cb);

        @POST("/endChat")
        void endChat(@Body EndChatData endChatData, Callback<Response> cb);

        @POST("/decrementMinutes")
        void decrementMinutes(@Body DecrementMinutesData decrementMinutesData, Callback<Response> cb);

        /**
         * Shares ActivateChatData with openRequestToAllTutors, so adding a field to that class
         * changes both request bodies.
         */
        @POST("/activateChatRequest")
        void activateChat(@Body ActivateChatData activateChatData, Callback<Response> cb);

        @POST("/openRequestToAllTutors")
        void openRequestToAllTutors(@Body ActivateChatData activateChatData, Callback<Response> cb);

        @POST("/beginChat")
        void beginChat(@Body BeginChatData beginChatData, Callback<Response> cb);

        /**
         * A null contentId drops that parameter from the query. The interface language and the
         * learned language are separate parameters.
         */
        @GET("/pickTutors")
        void pickTutors(@Query("userId") String userId, @Query("sessionToken") String sessionToken, @Query("language") String language, @Query("interfaceLanguage") String interfaceLanguage, @Query("contentId") String contentId, Callback<PickTutorsResponse> cb);

        @GET("/getChatState")
        void getChatState(@Query("userId") String userId, @Query("sessionToken") String sessionToken, @Query("chatId") String chatId, Callback<GetChatStateResponse> cb);

        /**
         * The two booleans are written as true or false in the query. A null tutorName is left
         * out.
         */
        @GET("/getFacebookPost")
        void getFacebookPost(@Query("userId") String userId, @Query("sessionToken") String sessionToken, @Query("accountType") String accountType, @Query("language") String language, @Query("postType") String postType, @Query("track") boolean track, @Query("clickTrack") boolean clickTrack, @Query("tutorName") String tutorName, Callback<FacebookPostResponse> cb);

        @POST("/confirmFacebookPost")
        void confirmFacebookPost(@Body ConfirmFacebookPostData confirmFacebookPostData, Callback<Response> cb);

        @GET("/contacts")
        void getContacts(@Query("userId") String userId, @Query("sessionToken") String sessionToken, @Query("language") String language, Callback<GetContactsData> cb);

        /**
         * Posts to the same path that getContacts reads, and the reply is parsed into the same
         * GetContactsData shape.
         */
        @POST("/contacts")
        void addContact(@Body AddContactData addContactData, Callback<GetContactsData> cb);

        @POST("/reportMessage")
        void reportMessage(@Body MessageData messageData, Callback<Response> cb);

        @POST("/reportInstall")
        void reportInstall(@Body InstallData installData, Callback<Response> cb);

        @POST("/facebookLogin")
        void facebookConnect(@Body FBLoginData loginData, Callback<User> cb);

        @GET("/getFirebaseAuthToken")
        void getFirebaseAuthToken(@Query("userId") String userId, @Query("sessionToken") String sessionToken, Callback<GetFirebaseAuthTokenResponse> cb);

        @GET("/getAfterChatActions")
        void getAfterChatActions(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                                 @Query("accountType") String accountType, @Query("tutorName") String tutorName,
                                 @Query("duration") int duration, @Query("language") String language,
                                 Callback<AfterChatActionsResponse> cb);

        @POST("/redeemReferralCode")
        void redeemReferralCode(@Body RedeemReferralCodeData redeemReferralCodeData,
                                Callback<RedeemReferralCodeResponse> cb);

        @POST("/registerDeviceToken")
        void registerGCMRegistrationID(@Body RegisterGCMRegistrationIDData registerGCMRegistrationIDData,
                                       Callback<Response> cb);

        @POST("/addStripeToken")
        void addStripeToken(@Body AddStripeTokenData addStripeTokenData, Callback<Response> cb);

        /**
         * The query key long is mapped to the parameter longText, since long is a Java keyword and
         * cannot name a parameter.
         */
        @GET("/getInviteIncentiveText")
        void getInviteIncentiveText(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                                    @Query("language") String language, @Query("long") boolean longText,
                                    Callback<InviteIncentiveTextResponse> cb);

        /**
         * Sends no credentials, so it can run before anyone signs in.
         */
        @GET("/config")
        void getConfig(Callback<GetConfigResponse> cb);

        @POST("/toggleNotifyTutorOnline")
        void toggleNotifyTutorOnline(@Body ToggleNotifyTutorOnlineData toggleNotifyTutorOnlineData,
                                      Callback<Response> cb);

        @GET("/getNotifyTutorOnline")
        void getNotifyTutorOnline(@Query("userId") String userId, @Query("sessionToken") String sessionToken, @Query("language") String language, Callback<GetNotifyTutorOnlineResponse> cb);

        @POST("/publishSession")
        void publishSession(@Body PublishSessionData publishSessionData, Callback<PublishSessionResponse> cb);

        @POST("/forgotPassword")
        void forgotPassword(@Body ForgotPasswordData forgotPasswordData, Callback<Response> cb);

        @POST("/resetPassword")
        void resetPassword(@Body ResetPasswordData resetPasswordData, Callback<User> cb);

        @POST("/login")
        void login(@Body LoginData loginData, Callback<User> cb);

        /**
         * Also sends no user id or session token. The second query key is written tutor_language,
         * in snake case, unlike the camelCase keys elsewhere.
         */
        @GET("/getSignupFlow")
        void getSignupFlow(@Query("language") String language, @Query("tutor_language") String tutorLanguage,
                           Callback<SignupFlow> cb);

        @GET("/getHistory")
        void getHistory(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                        @Query("language") String language, Callback<GetHistoryResponse> cb);

        @POST("/cancelPlan")
        void cancelPlan(@Body CancelPlanData cancelPlanData, Callback<CancelPlanResponse> cb);

        /**
         * This GET changes state. autoRenew is a boxed Boolean, so passing null drops the
         * parameter altogether instead of sending false.
         */
        @GET("/setAutoRenew")
        void setAutoRenew(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                          @Query("autoRenew") Boolean autoRenew, Callback<Response> cb);

        @GET("/getProductList")
        void getProductList(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                            @Query("language") String language, @Query("acceptForeignCurrency") boolean foreignCurrency,
                            @Query("productType") String productType, Callback<GetProductListResponse> cb);

        @GET("/getLayerIdentityToken")
        void getLayerIdentityToken(@Query("userId") String userId, @Query("sessionToken") String sessionToken, @Query("nonce") String nonce, Callback<GetLayerIdentityTokenResponse> cb);

        @POST("/reserveSession")
        void reserveSession(@Body ReserveSessionData reserveSessionData, Callback<Response> cb);

        @GET("/getReservations")
        void getReservations(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                             @Query("language") String language, Callback<GetReservationsResponse> cb);

        /**
         * startTime is an int here, while ReserveSessionData holds a long start time, so values
         * passed to this query must fit in 32 bits.
         */
        @GET("/getReservableTutors")
        void getReservableTutors(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                                 @Query("language") String language, @Query("interfaceLanguage") String interfaceLanguage,
                                 @Query("startTime") int startTime, @Query("minutes") int minutes,
                                 Callback<GetReservableTutorsResponse> cb);

        @POST("/cancelReservation")
        void cancelReservation(@Body CancelReservationData cancelReservationData, Callback<Response> cb);

        /**
         * The reply is parsed straight into Tutor.Schedule, with no wrapper class.
         */
        @GET("/getTutorSchedule")
        void getTutorSchedule(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                              @Query("tutor") String tutor, @Query("language") String language,
                              Callback<Tutor.Schedule> cb);

        @POST("/submitTutorRating")
        void submitTutorRating(@Body TutorRatingData tutorRatingData, Callback<Response> cb);

        @GET("/getOnlineTutors")
        void getOnlineTutors(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                             @Query("language") String language, @Query("interfaceLanguage") String interfaceLanguage,
                             Callback<GetOnlineTutorsResponse> cb);

        @GET("/favoriteTutor")
        void getFavoriteTutors(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                               Callback<GetFavoriteTutorsResponse> cb);

        /**
         * The tutor id travels twice: in the URL path, where Retrofit URL-encodes it, and again
         * inside the FavoriteTutorData body.
         */
        @POST("/favoriteTutor/{tutorId}")
        void sendFavoriteTutorUpdate(@Path("tutorId") String tutorId, @Body FavoriteTutorData favoriteTutorData,
                               Callback<Response> cb);


        /**
         * The reply holds both a flat topic list and a nested tree; see GetTopicsResponse.
         */
        @GET("/getTopics")
        void getTopics(@Query("userId") String userId, @Query("sessionToken") String sessionToken,
                       @Query("language") String language, @Query("interfaceLanguage") String interfaceLanguage,
                       Callback<GetTopicsResponse> cb);
        @POST("/reportSearch")
        void reportSearch(@Body ReportSearchData reportSearchData, Callback<Response> cb);

        @POST("/purchaseProduct")
        void purchaseProduct(@Body PurchaseProductData purchaseProductData, Callback<Response> cb);
    }

    static class Error {
        @SerializedName("error")
        String errorType;
        String customMessage;
        String customTitle;
    }

    /**
     * Gson writes these final fields under the JSON keys email, password and accountTypes.
     */
    static class LoginData {
        final String email;
        final String password;
        final List<String> accountTypes;

        public LoginData(String email, String password, String learnedLanguage) {
            this.email = email;
            this.password = password;
            // A one-element, fixed-size list built from the learned language: es gives
            // [student-es]. A null language yields student-null, because string concatenation
            // prints null.
            accountTypes = Arrays.asList("student-" + learnedLanguage);
        }
    }

    /**
     * Carries only the email, under the key email.
     */
    static class ForgotPasswordData {
        final String email;

        public ForgotPasswordData(String email) {
            this.email = email;
        }
    }

    /**
     * password and confirm are both sent as given; this class does not check that they match.
     */
    static class ResetPasswordData {
        final String email;
        final String code;
        final String password;
        final String confirm;

        public ResetPasswordData(String email, String code, String password, String confirm) {
            this.email = email;
            this.code = code;
            this.password = password;
            this.confirm = confirm;
        }
    }

    static class FBLoginData {
        final String deviceId;
        final String fbToken;
        final String language;
        final List<String> accountTypes;
        final int device;
        final String androidDevice;
        final int androidVersion;

        /**
         * Takes two language arguments with different roles, so swapping them changes the request.
         */
        public FBLoginData(String deviceId, String fbToken, String interfaceLanguage, String learnedLanguage) {
            this.deviceId = deviceId;
            this.fbToken = fbToken;
            // The language key gets the interface language, while accountTypes below is built from
            // the learned language.
            this.language = interfaceLanguage;
            this.accountTypes = Arrays.asList("student-" + learnedLanguage);
            // device is fixed at 100, the same value that CreateChatData and
            // RegisterGCMRegistrationIDData send.
            this.device = 100;
            // Read from the running device when the object is built: the manufacturer and model
            // joined by space, slash, space. The SDK level is stored as an int.
            this.androidDevice = Build.MANUFACTURER + " / " + Build.MODEL;
            this.androidVersion = Build.VERSION.SDK_INT;
        }
    }

    static class CreateChatData {
        final String userId;
        final String sessionToken;
        final String accountType;
        final boolean notifyTutors;
        final boolean webrtc;
        final int device;
        final int network;
        final String tutorRequest;
        final String contentRequest;
        final String androidDevice;
        final int androidVersion;
        final String videoPlatform;

        /**
         * user must be non-null, since its id and token are read directly. content may be null.
         */
        public CreateChatData(User user, String language, int networkType, String tutorName, QuavavexContent content) {
            userId = user.getUserId();
            sessionToken = user.getSessionToken();
            accountType = "student-" + language;
            // notifyTutors and webrtc are constants here and cannot be set by callers.
            notifyTutors = false;
            webrtc = true;
            device = 100;
            network = networkType;
            tutorRequest = tutorName;
            // Gson omits null fields by default, so with no content the body has no contentRequest
            // key at all.
            contentRequest = content == null ? null : content.getId();
            androidDevice = Build.MANUFACTURER + " / " + Build.MODEL;
            androidVersion = Build.VERSION.SDK_INT;
            // The platform string follows the user's flag: true picks the first literal and false
            // the second, so the body always carries exactly one of the two.
            if(user.isUseAgora()) {
                this.videoPlatform = "agora";
            } else {
                this.videoPlatform = "opentok";
            }
        }
    }

    static class RegisterGCMRegistrationIDData {
        final String userId;
        final String sessionToken;
        final String deviceToken;
        final String accountType;
        final String pushType;
        final int device;
        String timezone;
        String appVersion;

        /**
         * user must be non-null. registrationID goes out under the key deviceToken, and pushType
         * and device are fixed.
         */
        public RegisterGCMRegistrationIDData(User user, String language, String registrationID, String appVersionName) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.deviceToken = registrationID;
            this.accountType = "student-" + language;
            this.pushType = "gcm";
            this.device = 100;
            // The device's default time-zone ID at construction, such as Europe/Paris. A later
            // change of time zone is only sent in a newly built payload.
            timezone = TimeZone.getDefault().getID();
            // With no version name, appVersion stays null and Gson leaves it out of the body.
            if (appVersionName != null) {
                appVersion = appVersionName;
            }
        }
    }

    /**
     * Carries only the inherited ChatData fields: user id, session token and chat id.
     */
    static class BeginChatData extends ChatData {
        public BeginChatData(User user, QuavavexChat chat) {
            super(user, chat);
        }
    }

    /**
     * Also the body of openRequestToAllTutors. It adds two capability flags, passed through as
     * given, on top of the inherited chat fields.
     */
    static class ActivateChatData extends ChatData {
        final boolean firechatSupported;
        final boolean signalchatSupported;

        public ActivateChatData(User user, QuavavexChat chat, boolean firechatSupported, boolean signalchatSupported) {
            super(user, chat);

            this.firechatSupported = firechatSupported;
            this.signalchatSupported = signalchatSupported;
        }
    }

    /**
     * Adds the canceled flag, sent as a JSON boolean alongside the inherited chat fields.
     */
    static class EndChatData extends ChatData  {
        final boolean canceled;

        public EndChatData(User user, QuavavexChat chat, boolean canceled) {
            super(user, chat);
            this.canceled = canceled;
        }
    }

    /**
     * Carries only the inherited ChatData fields, sent to the minute-decrement endpoint.
     */
    static class DecrementMinutesData extends ChatData {
        public DecrementMinutesData(User user, QuavavexChat chat) {
            super(user, chat);
        }
    }

    /**
     * Base for the chat-lifecycle bodies. Gson serializes inherited fields, so each subclass's
     * JSON includes userId, sessionToken and chatId. Both user and chat must be non-null, since
     * their getters are called directly.
     */
    abstract static class ChatData {
        final String userId;
        final String sessionToken;
        final String chatId;

        ChatData(User user, QuavavexChat chat) {
            userId = user.getUserId();
            sessionToken = user.getSessionToken();
            this.chatId = chat.getChatId();
        }
    }

    /**
     * The field names fix the JSON keys, so deviceId goes out as openudid and referrer as
     * androidReferrer.
     */
    static class InstallData {
        final String openudid;
        final String androidReferrer;

        public InstallData(String deviceId, String referrer) {
            this.openudid = deviceId;
            this.androidReferrer = referrer;
        }
    }

    static class MessageData {
        private String userId;
        private String sessionToken;
        private String recipientId;
        private String message;

        /**
         * The tutor name is sent under the key recipientId, and the message text is sent
         * unchanged.
         */
        public MessageData(User user, String tutorName, String message) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.recipientId = tutorName;
            this.message = message;
        }
    }

    /**
     * Filled by Gson from the contacts object in the reply. The map is null if that key is absent.
     */
    public static class GetContactsData {
        public Map<String, User> contacts;
    }

    public static class AddContactData {
        private final String userId;
        private final String sessionToken;
        private final String language;
        private final String contactId;

        /**
         * Payload for posting a contact: the user's credentials, a language and the id of the
         * contact to add.
         */
        public AddContactData(User user, String language, String contactId) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.language = language;
            this.contactId = contactId;
        }
    }

    public static class GetFirebaseAuthTokenResponse {
        private String authToken;

        public String getAuthToken() {
            return authToken;
        }
    }

    /**
     * Read-only view of a post description. Each getter returns the parsed field, which is null
     * when its key is absent.
     */
    public static class FacebookPostResponse {
        private String type;
        /**
         * The JSON key name lands in header.
         */
        @SerializedName("name")
        private String header;
        private String caption;
        private String description;
        /**
         * Gson parses link and picture into java.net.URL, so a string that is not a valid URL
         * makes the whole reply fail to parse.
         */
        private URL link;
        private URL picture;

        public String getType() {
            return type;
        }
        public URL getLink() {
            return link;
        }
        public String getHeader() {
            return header;
        }
        public String getCaption() {
            return caption;
        }
        public String getDescription() {
            return description;
        }
        public URL getPicture() {
            return picture;
        }
    }

    /**
     * messaging maps string keys to integers, and a value that is not an integer fails parsing.
     */
    public static class GetConfigResponse {
        public Map<String, Integer> messaging;
    }

    public static class InviteIncentiveTextResponse {
        private String text;

        public String getText() {
            return text;
        }
    }

    public static class ConfirmFacebookPostData {
        private final String userId;
        private final String sessionToken;
        private final String accountType;
        private final String postId;

        public ConfirmFacebookPostData(Context context, User user, String postId) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            // Unlike the other payloads, the account type comes from the app's language_code
            // string resource. context must therefore be non-null, and the value follows that
            // resource rather than any caller-supplied language.
            this.accountType = "student-" + context.getString(R.string.language_code);
            this.postId = postId;
        }
    }

    public static class ToggleNotifyTutorOnlineData {
        private final String userId;
        private final String sessionToken;
        private final String language;
        private final String tutor;
        private final boolean enable;

        /**
         * Sends the tutor name under the key tutor, plus the boolean enable as given, to switch
         * the online notice for that tutor.
         */
        public ToggleNotifyTutorOnlineData(User user, String language, String tutorName, boolean enable) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.language = language;
            this.tutor = tutorName;
            this.enable = enable;
        }
    }

    /**
     * Missing booleans stay false and missing strings stay null, so an empty reply shows no
     * prompts.
     */
    static class AfterChatActionsResponse {
        private boolean showRatingPrompt;
        private boolean showFacebookPrompt;
        private String facebookPromptHeader;
        private String facebookPromptText;
        private boolean shareVideo;

        public boolean shouldShowRatingPrompt() {
            return showRatingPrompt;
        }
        public boolean shouldShowFacebookPrompt() {
            return showFacebookPrompt;
        }
        public String getFacebookPromptHeader() {
            return facebookPromptHeader;
        }
        public String getFacebookPromptText() {
            return facebookPromptText;
        }
        public boolean getShareVideo() {
            return shareVideo;
        }
    }

    static class TutorRatingData {
        private final String userId;
        private final String sessionToken;
        private final String accountType;
        private final String chatId;
        private final int connectionRating;
        private final int tutorRating;
        private final String reviewText;
        private final String language;

        /**
         * Ratings arrive as floats but are stored as ints.
         */
        public TutorRatingData(User user, String language, String chatId, float connectionRating, float tutorRating,
                String reviewText) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.accountType = "student-" + language;
            this.chatId = chatId;
            // The cast truncates toward zero: a rating of 4.5 sends 4, and 0.9 sends 0.
            this.connectionRating = (int) connectionRating;
            this.tutorRating = (int) tutorRating;
            this.reviewText = reviewText;
            // The language key comes from the User, while accountType above uses the language
            // argument, so the two may differ.
            this.language = user.getLanguage();
        }
    }

    static class AddStripeTokenData {
        private final String userId;
        private final String sessionToken;
        /**
         * The Token object is serialized by reflection, so the nested JSON follows that library
         * class's own field names.
         */
        private final Token stripeToken;
        private BraintreeCreditCard braintreeCreditCard;

        public AddStripeTokenData(User user, Token token, BraintreeCreditCard braintreeCreditCard) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.stripeToken = token;
            // With no card the field stays null and Gson leaves it out, so the body then carries
            // only the credentials and the token.
            if(braintreeCreditCard != null) {
                this.braintreeCreditCard = braintreeCreditCard;
            }
        }
    }

    /**
     * minutes is 0 when the reply has no such key.
     */
    static class RedeemReferralCodeResponse {
        private int minutes;

        public int getMinutes() {
            return minutes;
        }
    }

    static class RedeemReferralCodeData {
        private String userId;
        private String sessionToken;
        private String referralCode;

        public RedeemReferralCodeData(User user, String referralCode) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.referralCode = referralCode;
        }
    }

    public static class GetChatStateResponse {
        private Integer state;
        private String tutorName;

        /**
         * tutorName is null when the reply omits it.
         */
        public String getTutorName() {
            return tutorName;
        }
    }

    public static class PickTutorsResponse {
        private List<Tutor> tutors;
        /**
         * aboveFold is boxed, so null means the reply had no such key, which is different from
         * zero.
         */
        private Integer aboveFold;

        public List<Tutor> getTutors() {
            return tutors;
        }

        public Integer getAboveFold() {
            return aboveFold;
        }
    }

    /**
     * Holds the same topics two ways: a flat list, and a tree that groups them under named nodes.
     */
    public static class GetTopicsResponse {
        private List<QuavavexContent> topics;
        private ContentTreeNode tree;

        public List<QuavavexContent> getTopics() {
            return topics;
        }

        public ContentTreeNode getTree() {
            return tree;
        }
    }

    /**
     * Recursive: each node has a display name, child nodes and the topics at that level, and Gson
     * fills the whole tree from nested JSON. A node whose key is missing gets null rather than an
     * empty list, so code that walks the tree must check both lists.
     */
    public static class ContentTreeNode {
        private String displayName;
        private List<ContentTreeNode> children;
        private List<QuavavexContent> topics;

        public String getDisplayName() {
            return displayName;
        }

        public List<ContentTreeNode> getChildren() {
            return children;
        }

        public List<QuavavexContent> getTopics() {
            return topics;
        }
    }

    static class ReserveSessionData {
        private String userId;
        private String sessionToken;
        private String language;
        private String tutor;
        private long startTime;
        private int minutes;
        private String source;

        /**
         * Takes the id and token as plain strings instead of a User. startTime is a long and is
         * sent as given, with no conversion here.
         */
        public ReserveSessionData(String userId, String sessionToken, String language, String tutor, long startTime,
                int minutes, String source) {
           this.userId = userId;
           this.sessionToken = sessionToken;
           this.language = language;
           this.tutor = tutor;
           this.startTime = startTime;
           this.minutes = minutes;
           this.source = source;
        }
    }

    static class CancelReservationData {
        private String userId;
        private String sessionToken;
        private String language;
        private String reservationId;

        /**
         * Sends the reservation id with the user's credentials and the given language.
         */
        public CancelReservationData(User user, String language, String reservationId) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.language = language;
            this.reservationId = reservationId;
        }
    }

    /**
     * Its list, like those of the next two classes, is null when the reply lacks the key.
     */
    static class GetReservationsResponse {
        private List<Reservation> reservations;

        public List<Reservation> getReservations() {
            return reservations;
        }
    }

    static class GetReservableTutorsResponse {
        private List<Tutor> tutors;

        public List<Tutor> getTutors() {
            return tutors;
        }
    }

    static class GetHistoryResponse {
        private List<QuavavexChat> chats;

        public List<QuavavexChat> getChats() {
            return chats;
        }
    }

    static class CancelPlanData {
        final String userId;
        final String sessionToken;
        final String language;

        public CancelPlanData(User user, String language) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.language = language;
        }
    }

    /**
     * success is false and redirect is null unless the reply sets them.
     */
    static class CancelPlanResponse {
        String redirect;
        boolean success;
    }

    /**
     * The three lists are parsed separately, and each is null when its key is absent.
     */
    static class GetOnlineTutorsResponse {
        private List<Tutor> availableTutors;
        private List<Tutor> chattingTutors;
        private List<Tutor> offlineTutors;

        public List<Tutor> getAvailableTutors() {
            return availableTutors;
        }

        public List<Tutor> getChattingTutors() {
            return chattingTutors;
        }

        public List<Tutor> getOfflineTutors() {
            return offlineTutors;
        }
    }

    /**
     * The preferred currency is a plain string, passed through as the reply gives it.
     */
    static class GetProductListResponse {
        private String preferredCurrency;
        private List<Product> products;

        public String getPreferredCurrency() {
            return preferredCurrency;
        }

        public List<Product> getProducts() {
            return products;
        }
    }

    public static class PurchaseProductData {
        private final String userId;
        private final String sessionToken;
        private final Map<String, Object> product;
        private final Token stripeToken;

        public PurchaseProductData(User user, Product product, Token stripeToken) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            // Sends the map returned by getOriginalProduct rather than the Product object itself,
            // so the body's product entry carries that map's keys and values.
            this.product = product.getOriginalProduct();
            this.stripeToken = stripeToken;
        }
    }

    /**
     * The tutor id and the boxed active flag ride in the body; a null active is omitted by Gson.
     */
    public static class FavoriteTutorData {
        private String userId;
        private String tutorId;
        private Boolean active;
        private String sessionToken;

        public FavoriteTutorData(User user, String tutorId, Boolean active) {
            this.userId = user.getUserId();
            this.tutorId = tutorId;
            this.active = active;
            this.sessionToken = user.getSessionToken();
        }
    }

    /**
     * Parsed from the data list of GetFavoriteTutorsResponse; the constructor also lets code build
     * one directly.
     */
    public static class FavoriteTutor {
        private String userId;
        private String tutorId;
        private Boolean active;

        public FavoriteTutor(String userId, String tutorId, Boolean active) {
            this.userId = userId;
            this.tutorId = tutorId;
            this.active = active;
        }

        public String getUserId() {
            return userId;
        }

        public String getTutorId() {
            return tutorId;
        }

        /**
         * Returns the boxed active flag, which is null when the reply omits it.
         */
        public Boolean getStatus() { return active; }
    }

    public static class GetFavoriteTutorsResponse {
        /**
         * The JSON key is data, so this field name has to stay as it is for parsing to find the
         * list.
         */
        private List<FavoriteTutor> data;

        public List<FavoriteTutor> getFavoriteTutors() {
            return data;
        }
    }

    public static class GetLayerIdentityTokenResponse {
        private String identityToken;

        public String getIdentityToken() {
            return identityToken;
        }
    }

    public static class PublishSessionData {
        private final String userId;
        private final String sessionToken;
        private final String chatId;
        private final String language;

        /**
         * Sends the chat id and language with the user's credentials; the reply is a
         * PublishSessionResponse.
         */
        public PublishSessionData(User user, String language, String chatId) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.chatId = chatId;
            this.language = language;
        }
    }

    public static class PublishSessionResponse {
        private String url;

        /**
         * The url is returned as a string, null when absent; nothing here parses it.
         */
        public String getUrl() {
            return url;
        }
    }

    static class ReportSearchData {
        private final String userId;
        private final String sessionToken;
        private final String query;

        /**
         * Sends the raw search text under the key query, with the user's credentials.
         */
        public ReportSearchData(User user, String query) {
            this.userId = user.getUserId();
            this.sessionToken = user.getSessionToken();
            this.query = query;
        }
    }

    public static class GetNotifyTutorOnlineResponse {
        /**
         * Package-private fields are read directly; the list is null when the reply lacks
         * tutorNotifications.
         */
        List<NotifyTutorOnline> tutorNotifications;
    }

    static class NotifyTutorOnline {
        boolean enable;
        String tutor;
    }

    /**
     * Error body for purchases: a general error string plus the payment library's code and
     * message, each null when absent.
     */
    static class CompletePurchaseErrorResponse {
        String error;
        String stripeErrorCode;
        String stripeErrorMessage;

        String getError() {
            return error;
        }
        String getStripeErrorCode() {
            return stripeErrorCode;
        }
        String getStripeErrorMessage() {
            return stripeErrorMessage;
        }
    }
}
