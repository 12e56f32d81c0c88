// Part of the stand-in server (see StandInServer): the assets host on http, which serves the images
// that the platform's answers name: the art of data.json (the badge icons, the games' icons and
// promotion images: placeholder PNG files under assets/ beside it, at the same paths) and the
// photos that users uploaded (kept in the state, at the photo_url that the upload answered).
// Any other path answers 404.
package standin.server;

final class Assets {

    private static final String FILES = "/standin/server/assets";

    private final State state;

    Assets(State state) {
        this.state = state;
    }

    void addTo(Router http) {
        http.add("GET", "/system/badges/icons/{a}/{b}/{c}/small/{file}", this::file);
        http.add("GET", "/games/{game}/{file}", this::file);
        http.add("GET", "/photos/{user}/{file}", r -> {
            State.User user = state.users.get(r.pathParam("user"));
            return user != null && user.photo != null && user.photoUrl.equals(state.assetsHost + r.path())
                ? Answer.bytes("image/png", user.photo) : notFound(r);
        });
    }

    private Answer file(Request r) throws Exception {
        byte[] image = Answer.resourceBytes(FILES + r.path());
        return image != null ? Answer.bytes("image/png", image) : notFound(r);
    }

    private static Answer notFound(Request r) {
        return Answer.error(404, "No " + r.method() + " " + r.path()).status(404);
    }
}
