/*
 * Drives room entertainment features end to end under Robolectric. Setup logs the app's user in
 * through the Compose login screen, has bob's Smack connection create an instant room, and then
 * has the app's manager join it. Each test builds entertainment controllers on the app's session,
 * and other accounts act through remote ad-hoc commands sent by the command helper. The
 * controllers write results into one shared status flow, which awaitStatus reads and then clears,
 * so each controller call is followed by exactly one await. An activity must be activated through
 * the admin command before its controller calls succeed, and teardown stops the shared scope
 * before closing every extra connection.
 */
package org.zentadex.talk24

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.xdata.form.Form
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.zentadex.talk24.data.RoomEntertainmentEvent
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.EntertainmentScoreUi
import org.zentadex.talk24.domain.entertainment.RoomGameScoreUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollArchiveUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.ui.entertainment.controllers.RoomEntertainmentBackendController
import org.zentadex.talk24.ui.entertainment.controllers.RoomEntertainmentRefreshController
import org.zentadex.talk24.ui.entertainment.controllers.RoomPollController
import org.zentadex.talk24.ui.entertainment.controllers.RoomTicTacToeController
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendActivityStatus
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendModule
import org.zentadex.talk24.ui.entertainment.core.EntertainmentRoutes
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.RoomEntertainmentRules
import org.zentadex.talk24.ui.entertainment.core.parseRoomGameScoreLine
import org.zentadex.talk24.ui.room.controllers.resolveRoomCommandTarget
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.ui.entertainment.controllers.RoomDrawController
import org.zentadex.talk24.ui.entertainment.controllers.RoomLudoController
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.ui.entertainment.controllers.RoomTriviaController
import org.zentadex.talk24.ui.entertainment.core.parseRoomTriviaLine
import org.zentadex.talk24.util.formValue
import org.zentadex.talk24.util.formValues
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.service.AudioStageService
import org.zentadex.talk24.ui.audio.RoomAudioStageController
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityKind
import org.robolectric.Shadows.shadowOf

/**
 * Room entertainment jobs from the app's start against the local server: alice logs in with the
 * login screen and joins a room on conference.xmpp.example through the manager; the entertainment
 * controllers run on her session. bob plays with a plain Smack connection, and admin (the
 * server's admin) activates the paid module for the room with the stand-in's test command.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EntertainmentJobsTest {
    /**
     * The rule launches MainActivity with Dispatchers.Main as its coroutine context; every wait
     * below idles the main looper by hand so Robolectric runs the UI work posted meanwhile.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * A getter and not a stored value, because property initializers run before the rule has
     * started the activity, so reading it at construction would fail.
     */
    private val manager get() = (app.activity.application as Talk24App).xmppManager
    /**
     * Millis modulo 100,000,000 keeps at most eight digits, e.g. 1700000123456 gives fun123456, so
     * each test instance works in a fresh room.
     */
    private val room = "fun" + System.currentTimeMillis() % 100_000_000 + "@conference.xmpp.example"
    /**
     * Computed once from the room address; controllers receive it through a lambda, and the
     * command helper sends every remote command to it.
     */
    private val host = resolveRoomCommandTarget(room).commandHost
    /**
     * SupervisorJob keeps one failing controller coroutine from cancelling the others; IO keeps
     * blocking network calls off the main looper that the waits idle.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared result sink for controller callbacks; the empty string means no result has arrived
     * since the last awaitStatus.
     */
    private val status = MutableStateFlow("")
    /**
     * Every connection opened by connect is added here so teardown can close it; the first entry
     * is bob's connection from setup, which later helpers take with first().
     */
    private val others = mutableListOf<XMPPTCPConnection>()

    @Before
    fun logInAndJoin() {
        // Sends Robolectric's log output to standard out so app logging appears in the test
        // output.
        org.robolectric.shadows.ShadowLog.stream = System.out
        val res = app.activity.resources
        // The field label is used both to find the input field and to tell whether the login
        // screen is showing.
        val jidLabel = res.getString(R.string.jid_label)
        // A session an earlier test left behind can log in again at start; end it first.
        if (runCatching { app.waitUntil(5_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(jidLabel).fetchSemanticsNodes().isNotEmpty() } }.isFailure) {
            // If the login screen did not appear within five seconds, a session is assumed to be
            // active, so it is logged out and the field is awaited for longer.
            manager.logout()
            app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(jidLabel).fetchSemanticsNodes().isNotEmpty() }
        }
        app.onNodeWithText(jidLabel).performTextReplacement("alice@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextReplacement("alice-pass-1")
        // Scrolled first because the button may sit below the visible area of the small test
        // screen.
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
        // Authentication alone is not enough; the second wait also requires a positive session
        // revision before the room is joined.
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        // bob opens the room (an instant room), alice joins it as the app does.
        val bob = connect("bob", "bob-pass-1")
        // makeInstant accepts the default room configuration, so the room opens at once without a
        // configuration form.
        MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(room))
            .create(Resourcepart.from("bob")).makeInstant()
        val m = manager
        // The join result must equal the room address, confirming alice is in the same room bob
        // created.
        assertEquals(room, app.offMain { m.joinRoom(room, "alice") })
    }

    @After
    fun forgetTheSession() {
        // Cancelled first so controller coroutines and event collectors stop before the
        // connections they use are closed.
        scope.cancel()
        // Each disconnect is wrapped so that one failure does not skip closing the rest.
        others.forEach { runCatching { it.disconnect() } }
        app.forgetTheSession()
    }

    /**
     * Each call opens and logs in a new connection with TLS required, using the given account, so
     * every activate() and every admin vote adds one more entry to others.
     */
    private fun connect(user: String, password: String): XMPPTCPConnection =
        XMPPTCPConnection(
            XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("xmpp.example").setHostAddress(InetAddress.getByName("xmpp.example")).setUsernameAndPassword(user, password)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build()
        ).apply { connect(); login(); others += this }

    /** Runs a command of the stand-in as [conn] (the answers fill its form), or fails. */
    private fun command(conn: XMPPTCPConnection, node: String, answers: Map<String, String>): DataForm {
        // The first execute fetches the command's form; the answers are set on a fillable copy,
        // and the second execute submits it.
        val cmd = AdHocCommandManager.getAddHocCommandsManager(conn).getRemoteCommand(JidCreate.from(host), node)
        cmd.execute()
        val form = Form(cmd.form).fillableForm
        answers.forEach { (name, value) -> form.setAnswer(name, value) }
        cmd.execute(form)
        // After the submit, the command's form holds the result fields that formValue and
        // formValues read.
        return cmd.form
    }

    /** bob makes alice an owner of the room; the app's room directory then names her one. */
    private fun makeAliceOwner() {
        // bob created the room, so he can grant ownership to alice's bare JID.
        MultiUserChatManager.getInstanceFor(others.first()).getMultiUserChat(JidCreate.entityBareFrom(room)).grantOwnership(JidCreate.from("alice@xmpp.example"))
        val m = manager
        // Repeats the refresh each round and sleeps 200 ms so it can land before the first
        // directory value is read.
        app.waitUntil(30_000) {
            ShadowLooper.idleMainLooper(); m.refreshRoomDirectory(room); Thread.sleep(200)
            runBlocking { m.getRoomDirectoryFlow(room).first() }.isPrimaryOwner
        }
    }

    private fun activate(activity: String) {
        // Each call opens a new admin connection and names alice as the owner of the module for
        // this room.
        command(connect("admin", "admin-pass-1"), "talk24-entertainment/test-activate",
            mapOf("room_jid" to room, "activity_id" to activity, "owner" to "alice@xmpp.example"))
    }

    // The app runs ad-hoc commands one at a time, behind its own background commands.
    private fun awaitStatus(expected: String) {
        // Clearing afterwards means two awaits for the same value, like two "ok_poll" in a row,
        // each need a new write from the controller.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); status.value == expected }
        status.value = ""
    }

    @Test
    fun pollsCreateVoteResultsAndArchive() {
        val active = MutableStateFlow(RoomPollUi())
        val archive = MutableStateFlow<List<RoomPollArchiveUi>>(emptyList())
        // The status lambda feeds the shared flow; active and archive are the flows the test reads
        // to see what the controller loaded.
        val polls = RoomPollController(scope, manager, room, { host }, { status.value = it }, active, archive, MutableStateFlow(false))
        // Not active for the room: the create is refused.
        polls.create("Lunch?", listOf("Pizza", "Soup", "Salad"), 3600, "all")
        awaitStatus("err_poll")
        activate("poll")
        // The blank " " option is expected to be dropped, leaving the three options checked below.
        polls.create("Lunch?", listOf("Pizza", " ", "Soup", "Salad"), 3600, "all")
        awaitStatus("ok_poll")
        // Waits for the poll itself to load, since the ok status alone does not fill the active
        // flow.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); active.value.active }
        assertEquals(listOf("Pizza", "Soup", "Salad"), active.value.options.map { it.text })
        val pollId = active.value.pollId
        // bob and admin vote; alice sees the counts.
        val bob = others.first()
        // With the blank dropped, index 1 is "Soup"; two votes on it give counts 0, 2, 0.
        command(bob, "talk24-room-poll/vote", mapOf("room_jid" to room, "poll_id" to pollId, "option_index" to "1"))
        command(connect("admin", "admin-pass-1"), "talk24-room-poll/vote", mapOf("room_jid" to room, "poll_id" to pollId, "option_index" to "1"))
        // Votes by other accounts reach alice's view only after this explicit refresh.
        polls.refreshActive()
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); active.value.options.map { it.votes } == listOf(0, 2, 0) }
        // A new poll closes the first; the archive keeps its counts, and a vote on it is refused.
        polls.create("Dinner?", listOf("Early", "Late"), 3600, "members")
        awaitStatus("ok_poll")
        // The archive is expected to hold two entries once the second poll is created, one being
        // the closed first poll.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); archive.value.size == 2 }
        val first = archive.value.single { it.pollId == pollId }
        assertEquals(2, first.totalVotes)
        assertEquals(listOf(0, 2, 0), first.options.map { it.votes })
        // alice votes on the closed poll, which must come back as a vote error.
        polls.vote(pollId, 0)
        awaitStatus("err_poll_vote")
    }

    @Test
    fun ticTacToeRoundEndsOnTheScoreboardsWithTheRealtimeResult() {
        // Synchronized because the collector appends on an IO thread while the wait reads on the
        // test thread.
        val events = Collections.synchronizedList(mutableListOf<RoomEntertainmentEvent>())
        val m = manager
        // Collected before the game starts so the result event cannot be missed.
        scope.launch { m.roomEntertainmentActivityEvents.collect { events += it } }
        val statuses = MutableStateFlow<List<EntertainmentBackendActivityStatus>>(emptyList())
        // Its status list feeds canStart, and refreshBackendStatusNow lets the game controller
        // refresh it.
        val backend = RoomEntertainmentBackendController(scope, manager, room, statuses, MutableStateFlow<List<EntertainmentBackendModule>>(emptyList()))
        val games = MutableStateFlow<List<RoomGameUi>>(emptyList())
        val ttt = RoomTicTacToeController(
            scope, manager, room, { host },
            canStart = { !RoomEntertainmentRules.hasConflictingLiveGame("tictactoe", statuses.value) },
            refreshBackendStatusNow = { backend.refreshStatusNow(it) },
            refreshScores = {}, closeTracker = RoomActivityCloseTracker(), setStatus = { status.value = it }, activeGames = games,
        )
        // Before activation the start must fail with a game error.
        ttt.start("pvp", "bob@xmpp.example", "alice")
        awaitStatus("err_room_game")
        activate("tictactoe")
        ttt.start("pvp", "bob@xmpp.example", "alice")
        awaitStatus("ok_room_game")
        // The controller sets the status just before it adds the game.
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); games.value.isNotEmpty() }
        val gameId = games.value.single().gameId
        // Cells count 0 to 8 row by row, matching the nine-character board string.
        fun bobPlays(cell: Int) = command(others.first(), "talk24-room-game/move", mapOf("room_jid" to room, "game_id" to gameId, "cell" to "$cell", "nickname" to "bob"))
        ttt.playMove(gameId, 0, "alice")
        // The next player becomes "o" after alice's first move, so alice plays x.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); games.value.singleOrNull()?.next == "o" }
        // Out of turn: alice moves again before bob.
        ttt.playMove(gameId, 1, "alice")
        awaitStatus("err_room_game")
        bobPlays(3)
        ttt.playMove(gameId, 1, "alice")
        // Trace: x at 0, o at 3, x at 1 gives "xx.o.....".
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); games.value.singleOrNull()?.board == "xx.o....." }
        bobPlays(4)
        // After bob takes 4, x at 0, 1 and 2 fills the top row and ends the game.
        ttt.playMove(gameId, 2, "alice")
        // A finished game leaves the active list, and only then is the result event awaited.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); games.value.isEmpty() }
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); events.any { it.isResult && it.activityId == "tictactoe" && it.gameId == gameId } }
        // The room's scoreboard and the hub's activity scores show the result.
        val refresh = RoomEntertainmentRefreshController(scope, manager, room, { host }, RoomActivityCloseTracker())
        val scores = MutableStateFlow<List<RoomGameScoreUi>>(emptyList())
        refresh.refreshRoomScoreboard("talk24-room-game/scoreboard", ::parseRoomGameScoreLine, scores)
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); scores.value.size == 2 }
        // The winner is listed first with one win; the loser has zero.
        assertEquals(listOf("alice@xmpp.example" to 1, "bob@xmpp.example" to 0), scores.value.map { it.player to it.wins })
        val hub = MutableStateFlow<List<EntertainmentScoreUi>>(emptyList())
        refresh.refreshActivityScores("tictactoe", false, hub, MutableStateFlow(emptyList()))
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); hub.value.isNotEmpty() }
        // The hub's activity scores are expected to give the tictactoe winner 3 points.
        assertEquals(3, hub.value.first { it.player == "alice@xmpp.example" }.points)
    }

    @Test
    fun aliceMovesOnTheFloatingBoardInTheRoomChat() {
        activate("tictactoe")
        val bob = others.first()
        // Here bob starts the game and moves first at cell 0, so the starter plays x.
        val start = command(bob, "talk24-room-game/start", mapOf("room_jid" to room, "mode" to "pvp", "opponent" to "alice@xmpp.example", "nickname" to "bob"))
        val gameId = formValue(start, "game_id")
        command(bob, "talk24-room-game/move", mapOf("room_jid" to room, "game_id" to gameId, "cell" to "0", "nickname" to "bob"))
        // Emitted on the UI thread; the route carries the room address URI-encoded after "muc/".
        app.runOnUiThread { app.activity.incomingIntents.tryEmit(Intent().putExtra("EXTRA_ROUTE", "muc/" + android.net.Uri.encode(room))) }
        // The room chat's floating board offers alice's turn on its free cells; she takes cell 1.
        val freeCell = hasClickAction() and isEnabled() and !hasSetTextAction() and
            SemanticsMatcher("empty board cell") { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("") }
        // Waits for at least 8 free cells, because bob already holds one of the 9.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(freeCell).fetchSemanticsNodes().size >= 8 }
        // The first free cell in node order is expected to be cell 1, which the board string below
        // checks.
        app.onAllNodes(freeCell)[0].performClick()
        app.waitUntil(60_000) {
            ShadowLooper.idleMainLooper()
            // Checked from bob's side: the board "xo......." with x to move confirms that alice's
            // tap reached the server.
            formValues(command(bob, "talk24-room-game/active", mapOf("room_jid" to room, "limit" to "5")), "games")
                .any { it.startsWith("$gameId|xo.......|x|") }
        }
    }

    @Test
    fun roundGamesEndWhenBobPlaysAndAreScored() {
        // Three activations open three admin connections, all closed at teardown.
        activate("trivia_rush"); activate("draw_guess"); activate("ludo_wheel")
        val bob = others.first()
        // The answer field is added only when an answer is given.
        fun bobPlays(node: String, roundId: String, answer: String? = null): DataForm = command(bob, node,
            mapOf("room_jid" to room, "round_id" to roundId, "nickname" to "bob") + (answer?.let { mapOf("answer" to it) } ?: emptyMap()))
        fun <T> rounds() = MutableStateFlow<List<T>>(emptyList())
        val h = { host }
        val yes = { true }
        val tracker = RoomActivityCloseTracker()
        // Trivia: alice opens a question, bob answers it.
        val trivia = rounds<RoomTriviaRoundUi>()
        RoomTriviaController(scope, manager, room, h, yes, {}, {}, {}, tracker, { status.value = it }, trivia).start("Quiz")
        awaitStatus("ok_trivia")
        val question = trivia.value.single()
        // The question holds "a + b"; for "3 + 4", bob first sends 8, which is wrong, then 7,
        // which must end the round.
        val (a, b) = Regex("""(\d+) \+ (\d+)""").find(question.question)!!.destructured
        bobPlays("talk24-trivia/answer", question.roundId, "${a.toInt() + b.toInt() + 1}")
        // The first argument is the failure message.
        assertEquals("trivia", "finished", formValue(bobPlays("talk24-trivia/answer", question.roundId, "${a.toInt() + b.toInt()}"), "status"))
        // Draw & guess: alice draws, bob sees the strokes and guesses the word only she was shown.
        val draw = rounds<RoomDrawRoundUi>()
        // This controller's status callback takes a nullable value, mapped to the empty string.
        val drawing = RoomDrawController(scope, manager, room, h, yes, {}, {}, {}, tracker, { status.value = it ?: "" }, draw)
        drawing.start("Sketch")
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); draw.value.isNotEmpty() }
        val round = draw.value.single()
        drawing.updateStrokes(round.roundId, "M10,10L40,40", "alice")
        // bob's active-rounds query must show alice's stroke path before he guesses.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); formValues(command(bob, "talk24-draw/active", mapOf("room_jid" to room)), "rounds").any { "drawing=M10,10L40,40" in it } }
        // The prompt alice's round holds is used as bob's guess, which must finish the round.
        assertEquals("finished", formValue(bobPlays("talk24-draw/guess", round.roundId, round.prompt), "status"))
        // Ludo wheel: alice starts, bob takes the second seat; they roll and move in turn until one is home.
        val ludo = rounds<RoomLudoGameUi>()
        val wheel = RoomLudoController(scope, manager, room, h, yes, {}, {}, {}, {}, {}, tracker, { status.value = it }, ludo)
        wheel.start("Race")
        awaitStatus("ok_ludo")
        val gameId = ludo.value.single().gameId
        fun bobLudo(node: String, extra: Map<String, String> = emptyMap()) =
            formValue(command(bob, "talk24-ludo/$node", mapOf("room_jid" to room, "game_id" to gameId) + extra), "status")
        // Seat 2 is taken by bob so the game has two players taking turns.
        bobLudo("join", mapOf("seat" to "2", "nickname" to "bob"))
        // alice rolls and moves pawn 0 each turn, each step requiring "ok_ludo". The loop goes on
        // while the game is still listed for her and both of bob's roll and move return "active";
        // any other status, or the game leaving the list, stops it.
        do {
            wheel.roll(gameId); awaitStatus("ok_ludo")
            wheel.movePawn(gameId, 0); awaitStatus("ok_ludo")
        } while (ludo.value.any { it.gameId == gameId } && bobLudo("roll") == "active" && bobLudo("move", mapOf("pawn" to "0")) == "active")
        // The scoreboards count bob's wins, and the wheel's one winner.
        val refresh = RoomEntertainmentRefreshController(scope, manager, room, { host }, tracker)
        val wheelScores = MutableStateFlow<List<EntertainmentScoreUi>>(emptyList())
        refresh.refreshActivityScores("ludo_wheel", false, wheelScores, MutableStateFlow(emptyList()))
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); wheelScores.value.size == 2 }
        // Two players appear on the wheel's scoreboard, and exactly one win is shared between
        // them.
        assertEquals(1, wheelScores.value.sumOf { it.wins })
        // bob won the trivia round and the draw round above, so each activity credits him one win.
        for ((activity, wins) in listOf("trivia_rush" to 1, "draw_guess" to 1)) {
            val scores = MutableStateFlow<List<EntertainmentScoreUi>>(emptyList())
            refresh.refreshActivityScores(activity, false, scores, MutableStateFlow(emptyList()))
            app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); scores.value.isNotEmpty() }
            assertEquals(activity, wins, scores.value.single { it.player == "bob@xmpp.example" }.wins)
        }
        val open = rounds<RoomTriviaRoundUi>()
        refresh.refreshActiveActivities("talk24-trivia/active", "rounds", "trivia_rush", ::parseRoomTriviaLine, { it.roundId }, open)
        // A fixed sleep, because the flow starts empty and so emptiness cannot be awaited; the
        // finished trivia round must not be listed as active.
        Thread.sleep(1_000)
        assertTrue(open.value.isEmpty())
    }

    @Test
    fun hubShowsOnlyTheActivatedModuleAsEnabled() {
        val statuses = MutableStateFlow<List<EntertainmentBackendActivityStatus>>(emptyList())
        val modules = MutableStateFlow<List<EntertainmentBackendModule>>(emptyList())
        val backend = RoomEntertainmentBackendController(scope, manager, room, statuses, modules)
        // Loads the activity statuses and the module catalogue together; the wait is on statuses
        // only.
        backend.refreshAll(host)
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); statuses.value.isNotEmpty() }
        // The catalogue lists audio_stage with its liveKit flag set, even though it is not
        // activated.
        assertTrue(modules.value.any { it.id == "audio_stage" && it.liveKit })
        // Before any activation, no status in the room is enabled.
        assertTrue(statuses.value.none { it.enabled })
        activate("trivia_rush")
        backend.refreshAll(host)
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); statuses.value.any { it.enabled } }
        // single() fails if any activity other than the one just activated is enabled.
        val enabled = statuses.value.filter { it.enabled }.single()
        assertEquals("trivia_rush", enabled.id)
        // alice was named owner in activate, so she can both manage and play.
        assertTrue(enabled.canManage && enabled.canPlay)
    }

    @Test
    fun triviaRoundStartedAndAnsweredThroughItsScreen() {
        val res = app.activity.resources
        val start = hasText(res.getString(R.string.trivia_rush_start_round)) and hasClickAction()
        activate("trivia_rush")
        // Opens the trivia screen for the room directly through the app's route flow.
        app.activity.incomingIntents.tryEmit(Intent().putExtra("EXTRA_ROUTE", EntertainmentRoutes.roomTriviaRush(room)))
        // The owner's controls are enabled once the module's status arrives; starting opens the room chat.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(start and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(start).performClick()
        // The start button disappearing shows that the app has left the trivia screen for the room
        // chat.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(start).fetchSemanticsNodes().isEmpty() }
        // Back returns to the trivia screen, where the new question is shown.
        app.activity.onBackPressedDispatcher.onBackPressed()
        // Back on the trivia screen, alice answers the question with its sum.
        val question = hasText(" = ?", substring = true)
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(question).fetchSemanticsNodes().isNotEmpty() }
        val text = app.onNode(question).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        val (a, b) = Regex("""(\d+) \+ (\d+)""").find(text)!!.destructured
        // The answer option whose text equals the sum is clicked.
        app.onNode(hasText("${a.toInt() + b.toInt()}") and hasClickAction()).performClick()
        // The round ends and the scoreboard counts her win.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(question).fetchSemanticsNodes().isEmpty() }
        app.waitUntil(60_000) {
            ShadowLooper.idleMainLooper()
            // The "1 / 1" score may lie below the visible area; the scroll fails until that node
            // exists, so it is retried inside the wait.
            runCatching { app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("1 / 1")) }.isSuccess
        }
    }

    @Test
    fun audioStageGoesLiveAndItsSeatIsRequestedApprovedLeftInvitedAndCleared() {
        val res = app.activity.resources
        fun button(id: Int) = hasText(res.getString(id)) and hasClickAction()
        // Waits until enabled matching nodes are present, or absent when present is false.
        fun await(m: SemanticsMatcher, present: Boolean = true) = app.waitUntil(60_000) {
            ShadowLooper.idleMainLooper(); app.onAllNodes(m and isEnabled()).fetchSemanticsNodes().isNotEmpty() == present
        }
        // Waits for the node, then scrolls to and clicks the first enabled match.
        fun click(m: SemanticsMatcher) { await(m); app.onAllNodes(m and isEnabled())[0].performScrollTo().performClick() }
        val bob = others.first()
        // Makes alice a room owner before the stage screen opens, and waits until the app's
        // directory reports her as one.
        makeAliceOwner()
        val route = Intent().putExtra("EXTRA_ROUTE", EntertainmentRoutes.roomActivityRoute(EntertainmentActivityKind.AudioStage, room))
        // Not active for the room: the screen shows the stage as off; once activated, alice goes live.
        app.activity.incomingIntents.tryEmit(route)
        await(hasText(res.getString(R.string.audio_stage_disabled)))
        activate("audio_stage")
        // Leaving and reopening the screen makes it show the activated stage; the wait between
        // them requires the off notice to be gone.
        app.activity.onBackPressedDispatcher.onBackPressed()
        await(hasText(res.getString(R.string.audio_stage_disabled)), present = false)
        app.activity.incomingIntents.tryEmit(route)
        click(button(R.string.audio_stage_start_live))
        // The stop button appearing confirms the stage went live.
        await(button(R.string.audio_stage_stop_live))
        // As the host she gets a publishing token; the stage session connects to LiveKit in the foreground service.
        val token = MutableStateFlow(RoomAudioStageTokenUi())
        // Built only to fetch alice's token; its stage flow is a fresh placeholder the test does
        // not read.
        RoomAudioStageController(scope, manager, room, { host }, { "alice@xmpp.example" }, {}, MutableStateFlow(RoomAudioStageUi()), token).refreshToken()
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); token.value.available }
        val session = (app.activity.application as Talk24App).audioStageSessionManager
        // The session connects with the URL, token and publish flag from the token response.
        session.connect(token.value.liveKitUrl, token.value.token, token.value.canPublish)
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); session.state.value.connected }
        val started = shadowOf(app.activity.application)
        // nextStartedService drains the recorded service starts one by one until the sequence
        // ends; any of them may be the audio stage service.
        assertTrue(generateSequence { started.nextStartedService }.any { it.component?.className == AudioStageService::class.java.name })
        // Disconnected before the seat steps, which are checked through the stage screen and
        // commands only.
        session.disconnect()
        // bob asks for the first guest seat; the stage event brings the request to alice's screen.
        fun bobOnStage(node: String) = command(bob, "talk24-room-audio-stage/$node", mapOf("room_jid" to room, "seat_index" to "1"))
        bobOnStage("request-seat")
        // The approve button appears once bob's request reaches alice's screen, and approving it
        // gives him the seat.
        click(button(R.string.audio_stage_approve))
        await(button(R.string.audio_stage_clear_seat))
        bobOnStage("leave-seat")
        // After bob leaves, the clear button for his seat must go away.
        await(button(R.string.audio_stage_clear_seat), present = false)
        // alice invites him back to a seat with his chip, and clears it.
        click(hasText("bob") and hasClickAction())
        click(button(R.string.audio_stage_clear_seat))
        await(button(R.string.audio_stage_clear_seat), present = false)
        // Read from bob's side: no seat line in the stage status may still name bob.
        assertTrue(formValues(command(bob, "talk24-room-audio-stage/status", mapOf("room_jid" to room)), "seats").none { "bob@" in it })
    }

    @Test
    fun vaultSpinAndSlotScreensAreLockedUntilActivatedThenPlayed() {
        val res = app.activity.resources
        fun text(id: Int) = hasText(res.getString(id))
        // For presence, the first scrollable container is scrolled to the node and failure is
        // ignored; absence is checked without scrolling.
        fun waitFor(m: SemanticsMatcher, present: Boolean = true) = app.waitUntil(60_000) {
            ShadowLooper.idleMainLooper()
            if (present) runCatching { app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(m) }
            app.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() == present
        }
        // A key may be gone once an earlier one has opened the vault.
        fun clickIfShown(m: SemanticsMatcher) = runCatching { app.onAllNodes(m)[0].performClick() }
        makeAliceOwner()
        // route, activity, locked note, start button, the round's play buttons
        val games = listOf(
            listOf(EntertainmentRoutes.roomVaultHunt(room), "vault_hunt", R.string.vault_hunt_locked, R.string.vault_hunt_start_round, listOf("1", "2", "3", "4")),
            listOf(EntertainmentRoutes.roomSpinBottle(room), "spin_bottle", R.string.spin_bottle_locked, R.string.spin_bottle_start_round, listOf(res.getString(R.string.spin_bottle_spin_now))),
            listOf(EntertainmentRoutes.roomSlot777(room), "slot_777", R.string.slot_777_locked, R.string.slot_777_start_round, listOf(res.getString(R.string.slot_777_spin_now))),
        )
        for ((route, activity, locked, startId, plays) in games) {
            val start = text(startId as Int) and hasClickAction()
            app.activity.incomingIntents.tryEmit(Intent().putExtra("EXTRA_ROUTE", route as String))
            // Not active for the room: the owner's controls show the lock and the start stays off.
            waitFor(text(locked as Int))
            waitFor(start and isNotEnabled())
            activate(activity as String)
            // Through its click action: the retry button may sit just below the small test screen.
            app.onNode(text(R.string.retry_button) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            waitFor(start and isEnabled())
            // Starting opens the room chat (its floating panel may offer the game too); back on the
            // game screen alice plays the round to its end.
            app.onNode(start).performClick()
            // The emoji picker's description shows that the room chat is open.
            waitFor(hasContentDescription(res.getString(R.string.emoji_picker_cd)))
            app.activity.onBackPressedDispatcher.onBackPressed()
            @Suppress("UNCHECKED_CAST") val buttons = (plays as List<String>).map { hasText(it) and hasClickAction() }
            waitFor(buttons.first())
            // Every play button is clicked in order; clickIfShown ignores the ones already gone.
            buttons.forEach { clickIfShown(it) }
            // The last play button disappearing means the round has ended.
            waitFor(buttons.last(), present = false)
            // The room's scoreboard counts her play.
            waitFor(hasText(" / 1", substring = true))
        }
    }
}
