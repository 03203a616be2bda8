/*
 * Keeps accounts, songs, chat lines, uploaded files and daily counters in memory, and answers each
 * request as a list of text lines. The constructor registers every endpoint under
 * "/keyboard/<name>.php"; handle looks the path up there and, for any other path, returns the
 * bytes that an upload stored under it, or null when there are none. A number field that does not
 * parse turns into a -1 "Bad request" reply instead of an exception. Many handlers first resolve
 * the caller through me, which needs both cid and the matching npw. Uploads in chartsUpload,
 * profileUpload and chatSend put their bytes into the files map, so a later GET of that path
 * returns them. Daily limits are counted under a key plus the UTC epoch day, so they start again
 * at UTC midnight.
 */
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Part of the stand-in for the app's backend (see BackendServer): the in-memory state and one small
 * handler per endpoint, each answering in the lines its caller in the app parses. Requests are
 * authenticated by cid and npw, the hash that createaccount stored.
 */
final class Backend {
    private interface Endpoint {
        List<String> answer(Map<String, String> f, Map<String, byte[]> parts);
    }

    private static final class Account {
        final long id;
        String name, npw, email = "", device = "", country = "", about = "", ver = "278";
        int gold, points, days, collected;
        long renamedDay = Long.MIN_VALUE / 2, bannedUntil;
        boolean moderator;
        final List<Integer> favorites = new ArrayList<>();
        final Map<Long, String> friendRequests = new LinkedHashMap<>();
        final Set<Long> subscriptions = new HashSet<>(), reportedImages = new HashSet<>();
        final Set<String> ignored = new HashSet<>(), claims = new HashSet<>(), lessons = new HashSet<>();
        final List<String[]> news = new ArrayList<>();
        /** Per friend: the id of the newest private line read. */
        final Map<Long, Long> read = new HashMap<>();

        Account(long id, String name, String npw) {
            this.id = id;
            this.name = name;
            this.npw = npw;
        }
    }

    private static final class Song {
        final int id;
        final long owner;
        final String title, fingerprint;
        final long created = Instant.now().getEpochSecond();
        String country = "";
        int plays;
        final Map<String, Integer> ratings = new HashMap<>();
        final List<Comment> comments = new ArrayList<>();

        Song(int id, long owner, String title, String fingerprint) {
            this.id = id;
            this.owner = owner;
            this.title = title;
            this.fingerprint = fingerprint;
        }
    }

    /** A line of a chat room, or of a private chat (then to is the other's account). */
    private static final class Line {
        final long id, time = Instant.now().getEpochSecond(), sender, to;
        final String room, device, name, kind, tag, text;
        final int smiley;

        Line(long id, String room, long sender, long to, String device, String name, String kind, String tag, String text, int smiley) {
            this.id = id;
            this.room = room;
            this.sender = sender;
            this.to = to;
            this.device = device;
            this.name = name;
            this.kind = kind;
            this.tag = tag;
            this.text = text;
            this.smiley = smiley;
        }
    }

    private static final class Comment {
        final long id, author, time;
        final String text;
        final int color;
        boolean removed;

        Comment(long id, long author, String text, int color) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.color = color;
            this.time = Instant.now().getEpochSecond();
        }
    }

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Song> songs = new LinkedHashMap<>();
    /** Files served by GET under their path: charts/, chartcovers/, profilepictures/, ... */
    private final Map<String, byte[]> files = new HashMap<>();
    /** Reported chat lines ("p" + private id or "m" + room id) and who reported them. */
    private final Map<String, Set<Long>> lineReports = new HashMap<>();
    /** Counters per who, what and day. */
    private final Map<String, Integer> daily = new HashMap<>();
    /** Usage counters kb, ch, ro per device. */
    private final Map<String, long[]> usage = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<Line> chatLines = new ArrayList<>();
    private long nextAccount = 1, nextComment = 1, nextLine = 1;
    private int nextSong = 1;
    private final Map<String, Endpoint> routes = new HashMap<>();
    /** The names under which a created account is a moderator, given at the start. */
    private final List<String> moderators;

    Backend(List<String> moderators) {
        this.moderators = moderators;
        route("freeuser153326123", this::freeUser);
        route("createaccount153326123", this::createAccount);
        route("login153326123", this::login);
        route("passwordreset153326123", this::passwordReset);
        route("repairpassword153326123", this::repairPassword);
        route("getusername153326123", this::getUsername);
        route("renameuser153326123", this::renameUser);
        route("lessonachieve153326123", this::lessonAchieve);
        route("achievementget153326123", this::achievementGet);
        route("statistics153326123", this::statistics);
        route("events153326123", this::event);
        route("chartstatistics153326123", this::chartStatistics);
        route("charthighscore153326123", this::chartHighscore);
        route("chartsupload1928443", this::chartsUpload);
        route("chartlist153326123", this::chartList);
        route("chartdelete153326123", this::chartDelete);
        route("chartsrating1928443", this::chartsRating);
        route("chartsplayed1928443", this::chartsPlayed);
        route("chartsfinished1928443", this::chartsFinished);
        route("chartmessagesend153326123", this::chartMessageSend);
        route("chartmessagereceive153326123", this::chartMessageReceive);
        route("chartmessagedelete153326123", this::chartMessageDelete);
        route("favoriteadd153326123", this::favoriteAdd);
        route("favoriteremove153326123", this::favoriteRemove);
        route("favoriteswap153326123", this::favoriteSwap);
        route("profileupload1928443", this::profileUpload);
        route("profiledownload153326123", this::profileDownload);
        route("friendcheck153326123", this::friendCheck);
        route("friendrequest153326123", this::friendRequest);
        route("frienddelete153326123", this::friendDelete);
        route("ignoreadd153326123", this::ignoreAdd);
        route("ignoreremove153326123", this::ignoreRemove);
        route("aboadd153326123", this::aboAdd);
        route("aboremove153326123", this::aboRemove);
        route("reportimage153326123", this::reportImage);
        route("reportchatline153326123", this::reportChatLine);
        route("ban153326123", this::ban);
        route("collectlikes153326123", this::collectLikes);
        route("getnews153326123", this::getNews);
        route("chatsend153326123", this::chatSend);
        route("chatreceive153326123", this::chatReceive);
        route("friendlist153326123", this::friendList);
    }

    private void route(String name, Endpoint endpoint) {
        routes.put("/keyboard/" + name + ".php", endpoint);
    }

    /** The reply's lines, a stored file's bytes, or null for 404. */
    Object handle(String path, Map<String, String> f, Map<String, byte[]> parts) {
        Endpoint endpoint = routes.get(path);
        if (endpoint == null) return files.get(path);
        try {
            return endpoint.answer(f, parts);
        } catch (NumberFormatException e) {
            return lines(-1, "Bad request: " + e.getMessage());
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static List<String> lines(Object... values) {
        List<String> out = new ArrayList<>();
        for (Object value : values) out.add(String.valueOf(value));
        return out;
    }

    private static String s(Map<String, String> f, String key) {
        return f.getOrDefault(key, "");
    }

    private static long n(Map<String, String> f, String key) {
        String value = s(f, key).trim();
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static long day() {
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    private static String format(long second, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(second));
    }

    /** The account that cid names, if npw is its stored hash. */
    private Account me(Map<String, String> f) {
        Account a = accounts.get(n(f, "cid"));
        return a != null && a.npw.equals(s(f, "npw")) ? a : null;
    }

    private Account byName(String name) {
        for (Account a : accounts.values()) if (a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    private static String cleanName(String name) {
        return name.trim().replaceAll("\\s+", " ");
    }

    private int count(String key) {
        return daily.getOrDefault(key + "@" + day(), 0);
    }

    private int bump(String key) {
        return daily.merge(key + "@" + day(), 1, Integer::sum);
    }

    private static int likes(Song song) {
        return (int) song.ratings.values().stream().filter(r -> r > 0).count();
    }

    private int likesOf(Account a) {
        return songs.values().stream().filter(s -> s.owner == a.id).mapToInt(Backend::likes).sum();
    }

    private int songsOf(Account a) {
        return (int) songs.values().stream().filter(s -> s.owner == a.id).count();
    }

    private int subscribers(Account a) {
        return (int) accounts.values().stream().filter(b -> b.subscriptions.contains(a.id)).count();
    }

    /** Artists with a song and a like, most liked first; only those of country when given. */
    private List<Account> ranking(String country) {
        return accounts.values().stream()
                .filter(a -> likesOf(a) > 0 && (country.isEmpty() || country.equalsIgnoreCase(a.country)))
                .sorted(Comparator.comparingInt(this::likesOf).reversed())
                .collect(Collectors.toList());
    }

    private void news(long cid, int kind, long id, String text) {
        Account a = accounts.get(cid);
        if (a != null) a.news.add(new String[] {"news", format(Instant.now().getEpochSecond(), "yyyy-MM-dd HH:mm:ss"), "" + kind, "" + id, text});
    }

    private Song song(Map<String, String> f, String key) {
        return songs.get((int) n(f, key));
    }

    // ── account ──────────────────────────────────────────────────────────────

    private List<String> freeUser(Map<String, String> f, Map<String, byte[]> parts) {
        String name = cleanName(s(f, "n"));
        if (name.length() < 3) return lines(-1, "The name is too short.");
        Account a = byName(name);
        return a != null ? lines(a.id, a.name) : lines(0, name, nextAccount);
    }

    private List<String> createAccount(Map<String, String> f, Map<String, byte[]> parts) {
        String name = cleanName(s(f, "n"));
        if (name.length() < 3) return lines("The name is too short.");
        if (byName(name) != null) return lines("The name " + name + " is already taken.");
        if (n(f, "id") != nextAccount) return lines(0, nextAccount);
        Account a = new Account(nextAccount++, name, s(f, "npw"));
        a.device = s(f, "user");
        a.country = s(f, "lang");
        a.ver = s(f, "ver");
        a.gold = (int) n(f, "g");
        a.moderator = moderators.contains(name);
        accounts.put(a.id, a);
        return lines(a.id);
    }

    private List<String> login(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = byName(cleanName(s(f, "n")));
        if (a == null) return lines(0, 2, "There is no account with this name.", 0);
        if (!a.npw.equals(s(f, "npw"))) return lines(0, 1, "Wrong password.", a.email.isEmpty() ? 0 : 1);
        a.device = s(f, "user");
        return lines(a.id);
    }

    /** The account is named by n, or else found by its recovery address rac; an empty rac means that address. */
    private List<String> passwordReset(Map<String, String> f, Map<String, byte[]> parts) {
        String rac = s(f, "rac").trim();
        Account a = byName(cleanName(s(f, "n")));
        if (s(f, "n").trim().isEmpty() && !rac.isEmpty())
            for (Account b : accounts.values()) if (b.email.equalsIgnoreCase(rac)) a = b;
        if (a == null) return lines(-1, "There is no account with this name.");
        if (a.email.isEmpty() || !rac.isEmpty() && !a.email.equalsIgnoreCase(rac)) return lines(-2, "This is not the recovery address of this account.");
        return lines("ok", "A recovery mail was sent to " + a.email + ".");
    }

    private List<String> repairPassword(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = accounts.get(n(f, "cid"));
        return lines(a != null && !a.npw.equals(s(f, "npw")) ? "repair" : "ok");
    }

    private List<String> getUsername(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = accounts.get(n(f, "cid"));
        if (a != null) return lines(a.name);
        int i = accounts.size() + 1;
        while (byName("Player" + i) != null) i++;
        return lines("Player" + i);
    }

    private List<String> renameUser(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-100, "Please log in first.");
        String value = cleanName(s(f, "new"));
        if ("email".equals(s(f, "mode"))) {
            if (!value.contains("@")) return lines(-3, "This is not an e-mail address.");
            for (Account b : accounts.values()) if (b != a && b.email.equalsIgnoreCase(value)) return lines(-1, value);
            a.email = value;
            return lines(1, value);
        }
        if (value.length() < 3) return lines(-3, "The name is too short.");
        Account other = byName(value);
        if (other != null && other != a) return lines(-1, value);
        if (a.renamedDay >= day()) return lines(-2, 1);
        a.name = value;
        a.renamedDay = day();
        return lines(1, value);
    }

    // ── rewards and statistics ───────────────────────────────────────────────

    private List<String> lessonAchieve(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (n(f, "cid") > 0 && a == null) return lines(-1, "Please log in again.");
        int gold = (int) (n(f, "cg") + n(f, "g")), points = (int) (n(f, "cp") + n(f, "lp"));
        if (a == null) return lines(1, gold, points);
        boolean first = a.lessons.add(s(f, "id"));
        a.gold = gold;
        a.points = points;
        return lines(first ? 1 : 0, gold, points);
    }

    private List<String> achievementGet(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in to collect your reward.");
        if (!a.claims.add(s(f, "t") + "@" + day())) return lines(-1, "You already collected this reward today.");
        a.gold = (int) (n(f, "cg") + n(f, "g"));
        a.points = (int) (n(f, "cp") + n(f, "lp"));
        return lines(1, a.gold, a.points, day());
    }

    private List<String> statistics(Map<String, String> f, Map<String, byte[]> parts) {
        long[] counters = usage.computeIfAbsent(s(f, "uid"), k -> new long[3]);
        counters[0] += n(f, "kb");
        counters[1] += n(f, "ch");
        counters[2] += n(f, "ro");
        return lines("ok");
    }

    private List<String> event(Map<String, String> f, Map<String, byte[]> parts) {
        events.add(s(f, "t") + " " + s(f, "data1") + ": " + s(f, "data2"));
        return lines("ok");
    }

    private List<String> collectLikes(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in first.");
        int count = (int) n(f, "count");
        if (count <= 0 || a.collected + count > likesOf(a)) return lines(-1, "There are no new likes to collect.");
        a.collected += count;
        return lines(a.collected);
    }

    private List<String> getNews(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(0);
        int count = (int) Math.min(n(f, "count"), a.news.size());
        List<String> out = lines(count);
        for (String[] item : a.news.subList(a.news.size() - count, a.news.size())) out.addAll(Arrays.asList(item));
        return out;
    }

    // ── charts ───────────────────────────────────────────────────────────────

    private List<String> chartStatistics(Map<String, String> f, Map<String, byte[]> parts) {
        int plays = 0, likes = 0, messages = 0, subscriptions = 0;
        Set<Long> artists = new HashSet<>();
        for (Song song : songs.values()) {
            artists.add(song.owner);
            plays += song.plays;
            likes += likes(song);
            messages += (int) song.comments.stream().filter(c -> !c.removed).count();
        }
        for (Account a : accounts.values()) subscriptions += a.subscriptions.size();
        return lines(artists.size(), songs.size(), plays, likes, messages, subscriptions);
    }

    private List<String> chartHighscore(Map<String, String> f, Map<String, byte[]> parts) {
        List<Account> ranking = ranking(s(f, "selected"));
        List<String> out = new ArrayList<>();
        for (Account a : ranking.subList(0, (int) Math.min(n(f, "count"), ranking.size())))
            out.addAll(lines(a.id, a.country, a.name, likesOf(a), subscribers(a)));
        Account me = accounts.get(n(f, "cid"));
        out.addAll(lines(ranking.indexOf(me) + 1, me == null ? 0 : likesOf(me)));
        return out;
    }

    private List<String> chartsUpload(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-2, "Please log in to upload songs.");
        byte[] recording = parts.get("userfile");
        if (recording == null || !"yes".equals(s(f, "complete"))) return lines(-3, "The upload was incomplete.");
        String fingerprint = s(f, "fingerprint");
        for (Song song : songs.values()) if (!fingerprint.isEmpty() && fingerprint.equals(song.fingerprint)) return lines(-1, "This song is already in the charts.");
        Song song = new Song(nextSong++, a.id, s(f, "songname"), fingerprint);
        song.country = s(f, "lang");
        songs.put(song.id, song);
        files.put("/keyboard/charts/" + song.id + ".sav", recording);
        if ("1".equals(s(f, "cover")) && parts.containsKey("coverfile")) files.put("/keyboard/chartcovers/" + song.id + ".jpg", parts.get("coverfile"));
        return lines(song.id);
    }

    /**
     * Twelve lines per song: id, artist, title, score (the share of likes in percent), age in days,
     * plays, likes, dislikes, country, artist id, comments, cover (1 or 0). type is the chart, a year
     * or "song" (the song whose id is the query); country a country code, or all countries for "all",
     * "xx" and the continents (a single song and the personal lists user and theirfavorites take every
     * country); query the search text, the user id, or the country of "genre".
     */
    private List<String> chartList(Map<String, String> f, Map<String, byte[]> parts) {
        String type = s(f, "type"), country = s(f, "country"), query = s(f, "query");
        Account me = me(f);
        long now = Instant.now().getEpochSecond();
        List<Song> list = new ArrayList<>(songs.values());
        if (country.length() == 2 && !country.equals("xx") && !type.equals("user") && !type.equals("song")) list.removeIf(song -> !song.country.equalsIgnoreCase(country));
        Comparator<Song> byLikes = Comparator.comparingInt(Backend::likes).reversed();
        Comparator<Song> newest = Comparator.comparingInt((Song song) -> song.id).reversed();
        switch (type) {
            case "song":
                list.removeIf(song -> !String.valueOf(song.id).equals(query));
                break;
            case "newcomer":
                list.sort(newest);
                break;
            case "classics":
                list.sort(Comparator.comparingInt((Song song) -> song.plays).reversed());
                break;
            case "trending":
                list.sort(Comparator.comparingDouble((Song song) -> -likes(song) / (1.0 + (now - song.created) / 86400)));
                break;
            case "weekcharts":
                list.removeIf(song -> now - song.created > 7 * 86400);
                list.sort(byLikes);
                break;
            case "filter":
                String text = query.toLowerCase();
                list.removeIf(song -> !song.title.toLowerCase().contains(text) && !artist(song).toLowerCase().contains(text));
                list.sort(byLikes);
                break;
            case "genre":
                list.removeIf(song -> !song.country.equalsIgnoreCase(query));
                list.sort(byLikes);
                break;
            case "user":
                list.removeIf(song -> !String.valueOf(song.owner).equals(query));
                list.sort(newest);
                break;
            case "theirfavorites":
                Account owner = accounts.get(n(f, "query"));
                list.clear();
                if (owner != null) for (int id : owner.favorites) if (songs.containsKey(id)) list.add(songs.get(id));
                break;
            case "abos":
                list.removeIf(song -> me == null || !me.subscriptions.contains(song.owner));
                list.sort(newest);
                break;
            case "recommended":
                // The favorites of those who share a favorite with me, most shared first.
                Map<Integer, Integer> shared = new HashMap<>();
                if (me != null) for (Account other : accounts.values())
                    if (other != me && other.favorites.stream().anyMatch(me.favorites::contains))
                        for (int id : other.favorites) if (!me.favorites.contains(id)) shared.merge(id, 1, Integer::sum);
                list.removeIf(song -> !shared.containsKey(song.id) || song.owner == me.id);
                list.sort(Comparator.comparingInt((Song song) -> -shared.get(song.id)));
                break;
            default:
                if (type.matches("\\d{4}")) list.removeIf(song -> !format(song.created, "yyyy").equals(type));
                list.sort(byLikes);
        }
        List<String> out = new ArrayList<>();
        for (Song song : list.subList(0, (int) Math.min(n(f, "count"), list.size()))) {
            int likes = likes(song), dislikes = song.ratings.size() - likes;
            out.addAll(lines(song.id, artist(song), song.title, (2 * likes + 1) * 50.0 / (likes + dislikes + 1), (now - song.created) / 86400,
                    song.plays, likes, dislikes, song.country, song.owner, song.comments.stream().filter(c -> !c.removed).count(),
                    files.containsKey("/keyboard/chartcovers/" + song.id + ".jpg") ? 1 : 0));
        }
        return out;
    }

    private String artist(Song song) {
        Account a = accounts.get(song.owner);
        return a == null ? "" : a.name;
    }

    private List<String> chartDelete(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in first.");
        Song song = song(f, "chid");
        if (song == null) return lines(-1, "This song does not exist.");
        if (song.owner != a.id) return lines(-1, "You can only delete your own songs.");
        songs.remove(song.id);
        files.remove("/keyboard/charts/" + song.id + ".sav");
        files.remove("/keyboard/chartcovers/" + song.id + ".jpg");
        for (Account b : accounts.values()) b.favorites.remove(Integer.valueOf(song.id));
        return lines(1);
    }

    private List<String> chartsRating(Map<String, String> f, Map<String, byte[]> parts) {
        Song song = song(f, "id");
        if (song == null) return lines(-1, "This song does not exist.");
        Account a = me(f);
        if (n(f, "cid") > 0 && a == null) return lines(-1, "Please log in again.");
        int rating = Long.signum(n(f, "r"));
        if (rating == 0) return lines(-1, "Please rate with +1 or -1.");
        String rater = a != null ? "c" + a.id : "d" + s(f, "user");
        Integer old = song.ratings.put(rater, rating);
        if (old != null) return lines(old == rating ? "already" : "ok1");
        int likes = likes(song);
        for (int kind = 2, at = 10; kind <= 6 && rating > 0; kind++, at *= 10) if (likes == at) news(song.owner, kind, song.id, song.title);
        return lines("new", bump(rater + "@rating"));
    }

    private List<String> chartsPlayed(Map<String, String> f, Map<String, byte[]> parts) {
        Song song = song(f, "id");
        if (song == null) return lines(-1, "This song does not exist.");
        return lines(++song.plays);
    }

    private List<String> chartsFinished(Map<String, String> f, Map<String, byte[]> parts) {
        Song song = song(f, "id");
        if (song == null) return lines(-1, "This song does not exist.");
        events.add("finished " + song.id + " at " + n(f, "t"));
        return lines(1);
    }

    private List<String> chartMessageSend(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in to write comments.");
        Song song = song(f, "chid");
        if (song == null) return lines(-1, "This song does not exist.");
        String text = s(f, "message").trim();
        if (text.isEmpty()) return lines(-1, "Please write a message.");
        Comment comment = new Comment(nextComment++, a.id, text, f.containsKey("col") ? (int) n(f, "col") : -1);
        song.comments.add(comment);
        if (song.owner != a.id) news(song.owner, 8, song.id, song.title);
        return lines(comment.id);
    }

    /** Ten lines per comment, newest first: id, date, time, name, text, author id, days, points, removed, colour. */
    private List<String> chartMessageReceive(Map<String, String> f, Map<String, byte[]> parts) {
        Song song = song(f, "chid");
        if (song == null) return lines(-1, "This song does not exist.");
        List<String> out = new ArrayList<>();
        for (int i = song.comments.size() - 1; i >= 0; i--) {
            Comment c = song.comments.get(i);
            Account author = accounts.get(c.author);
            out.addAll(lines(c.id, format(c.time, "yyyy-MM-dd"), format(c.time, "HH:mm"), author == null ? "" : author.name, c.text,
                    c.author, author == null ? 0 : author.days, author == null ? 0 : author.points, c.removed ? 1 : 0, c.color));
        }
        return out;
    }

    private List<String> chartMessageDelete(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in first.");
        for (Song song : songs.values()) {
            for (Comment c : song.comments) {
                if (c.id != n(f, "mid")) continue;
                if (c.author != a.id && song.owner != a.id) return lines(-1, "You can only remove your own comments.");
                c.removed = true;
                return lines(1);
            }
        }
        return lines(-1, "This comment does not exist.");
    }

    private List<String> favoriteAdd(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in to keep favorites.");
        Song song = song(f, "chid");
        if (song == null) return lines(-1, "This song does not exist.");
        if (a.favorites.contains(song.id)) return lines(-1, "This song is already a favorite.");
        a.favorites.add(song.id);
        return lines(1);
    }

    private List<String> favoriteRemove(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in to keep favorites.");
        if (!a.favorites.remove(Integer.valueOf((int) n(f, "chid")))) return lines(-1, "This song is not a favorite.");
        return lines(1);
    }

    private List<String> favoriteSwap(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in to keep favorites.");
        int first = a.favorites.indexOf((int) n(f, "chid1")), second = a.favorites.indexOf((int) n(f, "chid2"));
        if (first < 0 || second < 0) return lines(-1, "These songs are not both favorites.");
        Collections.swap(a.favorites, first, second);
        return lines(1);
    }

    // ── profiles, friends, subscriptions and moderation ──────────────────────

    private List<String> profileUpload(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in to update your profile.");
        if (f.containsKey("aboutme")) a.about = s(f, "aboutme");
        a.days = (int) n(f, "dp");
        a.ver = s(f, "ver");
        if ("1".equals(s(f, "withpicture")) && parts.containsKey("userfile")) files.put("/keyboard/profilepictures/" + a.id + ".jpg", parts.get("userfile"));
        return lines(1);
    }

    /** Version, days, songs, country, likes, followers, points, rank, then the description. */
    private List<String> profileDownload(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = accounts.get(n(f, "cid"));
        if (a == null) return null;
        List<String> out = lines(a.ver, a.days, songsOf(a), a.country, likesOf(a), subscribers(a), a.points, ranking("").indexOf(a) + 1);
        out.addAll(Arrays.asList(a.about.split("\n")));
        return out;
    }

    private String friendProblem(Account a, Account b) {
        return a == null ? "Please log in first." : b == null ? "This user does not exist." : a == b ? "You cannot be your own friend." : null;
    }

    private List<String> friendCheck(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f), b = accounts.get(n(f, "cid2"));
        String problem = friendProblem(a, b);
        if (problem != null) return lines(0, problem);
        return lines(a.friendRequests.containsKey(b.id) ? -1 : 1);
    }

    private List<String> friendRequest(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f), b = accounts.get(n(f, "cid2"));
        String problem = friendProblem(a, b);
        if (problem != null) return lines(problem);
        if (a.friendRequests.containsKey(b.id)) return lines(-1);
        a.friendRequests.put(b.id, s(f, "msg"));
        return lines(1);
    }

    private List<String> friendDelete(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f), b = accounts.get(n(f, "cid2"));
        if (a == null) return lines("Please log in first.");
        boolean removed = a.friendRequests.remove(n(f, "cid2")) != null;
        if (b != null) removed |= b.friendRequests.remove(a.id) != null;
        return lines(removed ? "1" : "This user is not your friend.");
    }

    private static String ignoreKey(Map<String, String> f) {
        return n(f, "cid2") > 0 ? "c" + n(f, "cid2") : "d" + s(f, "did2");
    }

    private List<String> ignoreAdd(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in first.");
        if (!a.ignored.add(ignoreKey(f))) return lines(-1, "You already ignore this user.");
        return lines(1);
    }

    private List<String> ignoreRemove(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in first.");
        if (!a.ignored.remove(ignoreKey(f))) return lines(-1, "You do not ignore this user.");
        return lines(1);
    }

    private List<String> aboAdd(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f), b = accounts.get(n(f, "cid2"));
        if (a == null) return lines(-1, "Please log in first.");
        if (b == null) return lines(-1, "This artist does not exist.");
        if (b == a) return lines(-1, "You cannot subscribe to yourself.");
        if (!a.subscriptions.add(b.id)) return lines(-1, "You are already subscribed.");
        news(b.id, 7, a.id, a.name);
        return lines(1);
    }

    private List<String> aboRemove(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in first.");
        if (!a.subscriptions.remove(n(f, "cid2"))) return lines(-1, "You are not subscribed.");
        return lines(1);
    }

    private List<String> reportImage(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f), b = accounts.get(n(f, "cid2"));
        if (a == null) return lines(-1, "Please log in first.");
        if (b == null) return lines(-1, "This user does not exist.");
        if (!a.reportedImages.add(b.id)) return lines(-1, "You already reported this picture.");
        return lines(1);
    }

    private List<String> reportChatLine(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in first.");
        if (a.bannedUntil > Instant.now().getEpochSecond()) return lines(-6, "You are banned.");
        String line = n(f, "pid") > 0 ? "p" + n(f, "pid") : "m" + n(f, "mid");
        Set<Long> reporters = lineReports.computeIfAbsent(line, k -> new HashSet<>());
        if (reporters.contains(a.id)) return lines(-2, "You already reported this message.");
        if (count(a.id + "@report") >= 10) return lines(-4, "No more reports today.");
        reporters.add(a.id);
        bump(a.id + "@report");
        return lines(1);
    }

    private List<String> ban(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f), b = accounts.get(n(f, "bid"));
        if (a == null) return lines(-1, "Please log in first.");
        if (s(f, "reason").length() < 6) return lines(-1, "Please give a reason.");
        if (b == null) return lines(-1, "This user does not exist.");
        b.bannedUntil = Instant.now().getEpochSecond() + n(f, "hours") * 3600 + n(f, "minutes") * 60;
        return lines(1);
    }

    // ── chat ─────────────────────────────────────────────────────────────────

    private static final String PRIVATE = "private chat";

    private boolean between(Line line, long a, long b) {
        return line.sender == a && line.to == b || line.sender == b && line.to == a;
    }

    /** A line to a room or, in the private chat, to cid2; an image or voice file comes as userfile. */
    private List<String> chatSend(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines(-1, "Please log in to chat.");
        if (a.bannedUntil > Instant.now().getEpochSecond()) return lines(-6, "You are banned.");
        String room = s(f, "room"), kind = s(f, "kind"), tag = s(f, "tag"), text = s(f, "text").trim();
        long to = PRIVATE.equals(room) ? n(f, "cid2") : 0;
        if (PRIVATE.equals(room) && !accounts.containsKey(to)) return lines(-1, "This user does not exist.");
        if (room.isEmpty()) return lines(-1, "Please choose a room.");
        long id = nextLine++;
        if (kind.equals("image") || kind.equals("voice")) {
            if (!parts.containsKey("userfile")) return lines(-1, "The file is missing.");
            tag = id + (kind.equals("image") ? ".jpg" : ".mp4");
            files.put("/keyboard/" + (kind.equals("image") ? "privatefiles/" : "privatevoice/") + tag, parts.get("userfile"));
        } else if (text.isEmpty()) return lines(-1, "The line is empty.");
        chatLines.add(new Line(id, room, a.id, to, s(f, "user"), a.name, kind, tag, text, (int) n(f, "smiley")));
        return lines(1);
    }

    /** Moderator flag, time of the newest line, then 10 lines per line: the last count lines of room (private: with q). */
    private List<String> chatReceive(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        String room = s(f, "room");
        long other = n(f, "q");
        if (PRIVATE.equals(room) && a == null) return lines(-1, "Please log in to chat.");
        List<Line> shown = chatLines.stream()
                .filter(l -> l.room.equals(room) && (!PRIVATE.equals(room) || between(l, a.id, other)))
                .collect(Collectors.toList());
        shown = shown.subList(Math.max(0, shown.size() - (int) n(f, "count")), shown.size());
        long newest = shown.isEmpty() ? 0 : shown.get(shown.size() - 1).time;
        if (PRIVATE.equals(room) && !shown.isEmpty()) a.read.put(other, shown.get(shown.size() - 1).id);
        List<String> out = lines(a != null && a.moderator ? 1 : 0, newest);
        for (Line l : shown) {
            Account sender = accounts.get(l.sender);
            out.addAll(lines(l.id, format(l.time, "HH:mm"), l.sender, l.device, l.name, sender == null ? 0 : likesOf(sender),
                    l.smiley, l.kind, l.tag, l.text.replace('\n', ' ')));
        }
        return out;
    }

    /** 5 lines per friend, request or private partner: id, name, 1 when both asked, time of the newest private line, unread lines. */
    private List<String> friendList(Map<String, String> f, Map<String, byte[]> parts) {
        Account a = me(f);
        if (a == null) return lines();
        List<String> out = new ArrayList<>();
        for (Account b : accounts.values()) {
            if (!a.friendRequests.containsKey(b.id) && !b.friendRequests.containsKey(a.id)
                    && chatLines.stream().noneMatch(l -> PRIVATE.equals(l.room) && between(l, a.id, b.id))) continue;
            long read = a.read.getOrDefault(b.id, 0L);
            long newest = chatLines.stream().filter(l -> PRIVATE.equals(l.room) && between(l, a.id, b.id)).mapToLong(l -> l.time).max().orElse(0);
            long unread = chatLines.stream().filter(l -> PRIVATE.equals(l.room) && l.sender == b.id && l.to == a.id && l.id > read).count();
            out.addAll(lines(b.id, b.name, a.friendRequests.containsKey(b.id) && b.friendRequests.containsKey(a.id) ? 1 : 0, newest, unread));
        }
        return out;
    }
}
