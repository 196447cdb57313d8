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
        // a site's icon (https://cdn.app.example/storage/<siteId>/Images/icon-57.png)
        StandInServer.register("cdn.app.example", "/storage/", new SiteIconHandler());
        // the media hosts: uploaded images and videos, served again from the address answered (MediaUploadHelper)
        StandInServer.register("api.image-host.example", "/image", new MediaUploadHandler("api.image-host.example", "/image", false));
        StandInServer.register("streaming.video-host.example", "/Video", new MediaUploadHandler("streaming.video-host.example", "/Video", true));
        // the user-settings server: each user's QR-code remote-login lifetime (SlittePreferenceFragment)
        StandInServer.register("auth.service.example", "/v2/usersettings", new UserSettingsHandler());
    }
}
