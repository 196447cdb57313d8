// Stand-in server: the handlers of each area (stand-ins for the maker's servers); an area adds its line here.
package standin.server;

/** Registers every handler with {@link StandInServer#register}. */
final class Handlers {
    private Handlers() {
    }

    static void registerAll() {
        // the code server: code lookup and code-scan tracking (QRScannerSlidingDialog)
        CodesHandler codes = new CodesHandler();
        StandInServer.register("codes.example", "/v1/code/", codes);
        StandInServer.register("api.example", "/code-administration/v1.0/tracking", codes);
        // the site's API: settings, tapps, tapp preload (https://service.example/v0.5/<locationId>/...)
        StandInServer.register("service.example", "/v0.5/", new SiteApiHandler());
        // a site's design by its site id (https://service.app.example/redirect/v0.5/<siteId>/locationsettings/raw)
        StandInServer.register("service.app.example", "/redirect/v0.5/", new SiteDesignHandler());
        // a site's web pages: its address redirects to its first tapp page, which the site view's redirect check (HEAD) follows
        StandInServer.register("sites.example", "/", new SitePageHandler());
        // a site's own address, which a site's own app opens (https://chayns.net/<siteId>)
        StandInServer.register("chayns.net", "/", new SitePageHandler());
        // a site's icon (https://cdn.app.example/storage/<siteId>/Images/icon-57.png)
        StandInServer.register("cdn.app.example", "/storage/", new SiteIconHandler());
        // the media hosts: uploaded images and videos, served again from the address answered (MediaUploadHelper)
        StandInServer.register("api.image-host.example", "/image", new MediaUploadHandler("api.image-host.example", "/image", false));
        StandInServer.register("streaming.video-host.example", "/Video", new MediaUploadHandler("streaming.video-host.example", "/Video", true));
        // a page's file-upload server: the file as the multipart part "files", answered [{"url"}] (ChaynsDataFactory.uploadFile)
        StandInServer.register("files.example", "/upload", new MediaUploadHandler("files.example", "/upload", true));
        // the user-settings server: each user's QR-code remote-login lifetime (SlittePreferenceFragment)
        StandInServer.register("auth.service.example", "/v2/usersettings", new UserSettingsHandler());
        // the smart-client servers: a user's server list, their mailboxes and badge socket, the stored user (LoginManager, WebSocketManager, SlitteDataService)
        SmartClientHandler smartClient = new SmartClientHandler();
        StandInServer.register("webapi.example", "/Administration/WebAccess/", smartClient);
        StandInServer.register("smartclient.example", "/david/", smartClient);
        StandInServer.register("service.example", "/v0.5/378/User", SmartClientHandler::user);
        // the push server: mail-push registrations of device tokens (LoginManager.registerDevicePushToken)
        StandInServer.register("push.example", "/v1/", new PushHandler());
        // the auth server: login, token issue/renew/check/invalidation, provider-token exchange (TobitLoginNetV2, InvalidateChaynsTokenTask)
        StandInServer.register("auth.vendor.example", "/v2/token", new AuthHandler());
        // the beacon-action server: the actions assigned to found beacons (BeaconLocationRequestHandler)
        StandInServer.register("webapi.vendor.example", "/BeaconAdministration/v1/beaconaction", new BeaconActionHandler());
        // the remote-lock backend: lock authorizations and new locks (ChaynsBleLockAuthHandler, ChaynsViansLockAssembleFactory)
        LockBackendHandler locks = new LockBackendHandler();
        StandInServer.register("api.lockservice.example", "/RemoteLockBackend/v1.0/lock", locks);
        StandInServer.register("qa.lockservice.example", "/RemoteLockBackend/v1.0/lock", locks);
        // the bike-sharing backend: booking validation before bike control (BikeOnlineAuthFactory)
        SharingBackendHandler sharing = new SharingBackendHandler();
        StandInServer.register("live.sharing-api.example", "/eSharingBackend/v2.0/booking/validate", sharing);
        StandInServer.register("qa.sharing-api.example", "/eSharingBackend/v1.0/booking/validate", sharing);
        // the QR-code generator: the user's pseudo QR image (QRGeneratorHelper)
        StandInServer.register("qr-generator.example", "/qrCodeGenerator/", new QRGeneratorHandler());
        // the site API's Airdentify setting: each user's range (AirdentifyManager; the app's location 378)
        StandInServer.register("service.example", "/v0.5/378/User/Airdentify", new AirdentifyHandler());
    }
}
