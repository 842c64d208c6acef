/*
 * Runs one player's turn as a numbered phase machine. Each frame, update first calls advancePhase
 * to apply any pending nextPhase, then does the work of the current phase: waiting for the
 * computer in 1, reading a networked throw in 2, turning the heading in 5, swinging the power in
 * 6, or steering a dart that is still attached. Key handlers and dialog callbacks mostly just
 * write buttonFlags, chosenDart and nextPhase, so their transitions take effect on the next
 * advancePhase. The computer, networked, power-meter and swing throws all end in throwDart, which
 * resets nextPhase to 0. The scratch vectors dartPos and dartVel are reused by several methods, so
 * their contents only hold within one call.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

/**
 * Per-player turn manager for the darts game.
 *
 * Runs the state machine of a single player's turn: choosing a dart,
 * aiming the heading, charging the power and throwing. Also holds the
 * player's avatar (Merv, Elco, Sally or Rick), drawn as a body model
 * and a separate head model.
 */
public final class TurnController extends NodeGroup {

    /** Range of the random aim jitter for computer throws. */
    public static final int AIM_RADIUS = FixedMath.decimalWeight(400);
    /** Lowest throw power. */
    public static final int MIN_POWER = FixedMath.decimalWeight(1000);
    /** Highest throw power. */
    public static final int MAX_POWER = FixedMath.decimalWeight(1750);

    // --- Avatar positions, one per character ---
    public static final Vec3 MERV_POS  = new Vec3(FixedMath.decimalWeight(650), FixedMath.decimalWeight(-10),  FixedMath.decimalWeight(775));
    /**
     * Each avatar position is copied into aimPos by applyAvatarModels, and placeBody passes aimPos
     * to Camera.lookAt.
     */
    public static final Vec3 ELCO_POS  = new Vec3(FixedMath.decimalWeight(650), FixedMath.decimalWeight(20),   FixedMath.decimalWeight(620));
    public static final Vec3 SALLY_POS = new Vec3(FixedMath.decimalWeight(550), 0,                             FixedMath.decimalWeight(550));
    public static final Vec3 RICK_POS  = new Vec3(FixedMath.decimalWeight(550), 0,                             FixedMath.decimalWeight(580));

    /** Player avatar name: "Merv", "Elco", "Sally", or "Rick". */
    public String avatarName = null;

    /** Body model, a child of this node. */
    public FigureSprite avatarBody = null;

    /** Head model, added directly to the scene graph. */
    public FigureSprite avatarHead = null;

    // --- Avatar position, copied from the chosen avatar ---
    public Vec3 aimPos = new Vec3();

    /** The single dart currently held and aimed by this player. */
    public Dart activeDart = null;
    /** Current heading in fixed-point degrees (0-0x1680000). */
    public int heading = 0;
    /** Bit set of the direction keys being held. */
    public int buttonFlags = 0;
    /** Key-held duration in ms, used to accelerate heading rotation. */
    public int holdTime = 0;
    /** Precomputed rotation matrix for current heading. */
    public Matrix3 spin = new Matrix3();
    /** Charge animation value riding between MIN_POWER and MAX_POWER. */
    public int power = MIN_POWER;
    /** Set while the power meter is moving. */
    public boolean needsUpdate = false;
    /** Whether power is oscillating upward. */
    public boolean powerRising = false;
    /** Waiting time before a computer player throws (ms). */
    public int flickTime = 0;
    /** Player index (0 or 1). */
    public int playerIndex = 0;
    /** Dart type picked for the current throw. */
    public int chosenDart = 0;
    /** Dart counts per type; index 0 is the default dart. */
    public int[] dartCounts = new int[7];
    public int earnedCount = 0;
    public int[] earnedDarts = new int[64];
    /** Accumulated by addScore. */
    public int totalScore = 0;
    /** Mode passed to the computer dart chooser. */
    public int tacticMode = 0;
    /** Base aim scatter for computer throws. */
    public int aimScatter = FixedMath.decimalWeight(500);
    /** Current turn phase. */
    public int phase = 0;
    /** Pending phase transition target. */
    public int nextPhase = 0;
    /** Scratch vector for arc calculations. */
    public Vec3 dartPos = new Vec3();
    /** Scratch velocity vector. */
    public Vec3 dartVel = new Vec3();
    /** Scratch rotation matrix. */
    public Matrix3 spinVec = new Matrix3();
    public int roundScore = 0;
    /** When set, the next update ends the throw effect and aims the dart. */
    public boolean swingDetected = false;
    public int swingReadings = 0;
    /** Aim value mapped into the board range by aimDart. */
    public int swingSpeed = 0;
    /** Throw sprite attached to the dart. */
    public SpriteEntity throwEffect = null;
    /** Guards heading updates. */
    public Object lock = new Object();


    /**
     * Creates a TurnController, adds its avatar FigureSprites to the
     * scene and initializes the available dart inventory.
     *
     * @param parent  owning scene
     */
    public TurnController(Scene parent) {
        super(parent);
        // A new controller starts at phase 0 with nextPhase 0, so advancePhase does nothing until
        // a caller sets nextPhase.
        depth = FixedMath.decimalWeight(500);
        layer = 1;
        // The body becomes a child of this node and moves with it. The head goes straight into the
        // renderer, which is why detach has to remove it separately.
        avatarBody = new FigureSprite(scene);
        addChild(avatarBody);
        avatarHead = new FigureSprite(scene);
        scene.renderer.addChild(avatarHead);
        dartCounts[0] = -1; // default type has infinite ammo
        // Only game modes 0 and 2 start with one of each special type 1 to 6. In other modes those
        // counts stay 0, so the chooser built in phase 3 lists only the default dart.
        if (LawnDarts.instance.gameScreen.gameMode == 0 || LawnDarts.instance.gameScreen.gameMode == 2) {
            dartCounts[4] = 1;
            dartCounts[3] = 1;
            dartCounts[1] = 1;
            dartCounts[5] = 1;
            dartCounts[2] = 1;
            dartCounts[6] = 1;
        }
        phase = 0;
    }

    /* Detaches the head avatar from the scene graph, then this node. */
    public final void detach() {
        // The head is not a child of this node, so super.detach would not reach it. It is nulled
        // so that a second detach call skips it.
        if (avatarHead != null) {
            avatarHead.detach();
            avatarHead = null;
        }
        super.detach();
    }

    /** Shows or hides the body avatar model. */
    public final void setAvatarVisible(boolean visible) {
        avatarBody.visible = visible;
    }

    public final void placeBody(Camera cam) {
        // Layer 2 is the same layer applyAvatarModels gives the head model.
        cam.layer = 2;
        cam.lookAt(aimPos, FixedMath.NEG_UNIT_X, FixedMath.UNIT_Z);
    }


    public final void addScore(int points) {
        totalScore += points;
    }


    /**
     * Calls advancePhase before the phase work, so a nextPhase set by a key or dialog since the
     * last frame applies before this frame's work. Each rate here (hold time, heading turn, power
     * swing, computer wait, dart steering) is scaled by elapsedMs.
     */
    public final void update(int elapsedMs) {
        DartGameScreen level = LawnDarts.instance.gameScreen;
        advancePhase();
        if (phase == 5) {
            // holdTime grows only while bit 1 or bit 2 is held, and each press in onKeyPress
            // resets it to 0. After 2000 ms of holding, the heading step rises from 10 to 40 times
            // decimalWeight(elapsedMs).
            if ((buttonFlags & 1) > 0 || (buttonFlags & 2) > 0) {
                holdTime += elapsedMs;
            }
            int speed = 10;
            if (holdTime >= 2000)
                speed = 40;
            // Bit 1, set by key code 2, lowers the heading. A result below 0 wraps by adding
            // 23592960, which is 0x1680000, the top of the heading range in the field comment.
            if ((buttonFlags & 1) > 0) {
                int newHeading = heading - FixedMath.decimalWeight(elapsedMs) * speed;
                if (newHeading < 0)
                    newHeading += 23592960;
                // setHeading runs under lock because it writes heading and rebuilds spin, and it
                // also re-places the held dart.
                synchronized (lock) {
                    setHeading(newHeading);
                }
            }
            // Bit 2, set by key code 5, raises the heading and wraps above 23592960 by subtracting
            // it. If both bits are held, both steps run and cancel out.
            if ((buttonFlags & 2) > 0) {
                int newHeading = heading + FixedMath.decimalWeight(elapsedMs) * speed;
                if (newHeading > 23592960)
                    newHeading -= 23592960;
                synchronized (lock) {
                    setHeading(newHeading);
                }
            }
            // While aiming, DeviceControl.setLights(0, 100) is reissued each frame to keep the
            // backlight at level 100, but only when LawnDarts.instance.audio is non-null.
            if (LawnDarts.instance.audio != null)
                DeviceControl.setLights(0, 100);
        } else if (phase == 7) {
            if (LawnDarts.instance.audio != null) {
                DeviceControl.setLights(0, 100);
            }
        } else if (phase == 6) {
            if (powerRising) {
                // Power bounces between MIN_POWER and MAX_POWER, with a step proportional to
                // elapsedMs. It is clamped at each end, where the direction flips.
                power += FixedMath.multiply(FixedMath.decimalWeight(elapsedMs), MAX_POWER - MIN_POWER);
                if (power >= MAX_POWER) {
                    power = MAX_POWER;
                    powerRising = false;
                }
            } else {
                power -= FixedMath.multiply(FixedMath.decimalWeight(elapsedMs), MAX_POWER - MIN_POWER);
                if (power <= MIN_POWER) {
                    power = MIN_POWER;
                    powerRising = true;
                }
            }
            // needsUpdate is set on every phase 6 frame because power changes every frame.
            needsUpdate = true;
        } else if (phase == 1) {
            // A computer turn waits here. flickTime is reset to 0 on entering phase 1, and once
            // more than 1000 ms have built up, phase 2 is requested, where advancePhase picks and
            // throws a dart. gameType 3 and the human player's turn skip this wait.
            if (level.gameType != 3 && level.humanPlayer != playerIndex) {
                flickTime += elapsedMs;
                if (flickTime > 1000)
                    nextPhase = 2;
            }
        } else if (phase == 2) {
            // The mask 5 requires both bits 1 and 4 of gameType, so for example gameType 5 or 7
            // passes. The other player's throw arrives as one byte of dart type and then six ints,
            // position then velocity, in the order throwDart writes them.
            if ((level.gameType & 5) == 5 && playerIndex != level.humanPlayer) {
                if (level.netSession.failed) {
                    level.abortOnlineGame();
                } else if (level.netSession.getPendingSize() > 0) {
                    try {
                        byte dartType = level.netSession.input.readByte();
                        Vec3 pos, vel;
                        (pos = dartPos).x = level.netSession.input.readInt();
                        pos.y = level.netSession.input.readInt();
                        pos.z = level.netSession.input.readInt();
                        (vel = dartVel).x = level.netSession.input.readInt();
                        vel.y = level.netSession.input.readInt();
                        vel.z = level.netSession.input.readInt();
                        // The type is checked before spawnDart, so a byte outside 0 to 7 ends the
                        // online game instead of building a dart.
                        if (dartType < 0 || dartType > 7) {
                            level.abortOnlineGame();
                        } else {
                            spawnDart(dartType);
                            throwDart(pos, vel);
                        }
                    } catch (IOException e) {
                        level.abortOnlineGame();
                    }
                    // notifyReader runs after a read attempt whether it succeeded, failed with
                    // IOException or was rejected by the type check.
                    level.netSession.notifyReader();
                }
            }
        } else if (activeDart != null && activeDart.attached) {
            // In any other phase, while the dart is still attached, the keys steer its anchor. Up
            // and down move z by elapsedMs raw units, left and right rotate about z by elapsedMs *
            // 10, and the result is rescaled to the old length, so only its direction changes.
            dartPos.copyFrom(activeDart.anchor);
            // dist is taken before the keys move the anchor and passed to scaleBy after the clamp
            // with NEAR_ZERO_LENGTH.
            int dist = FixedMath.length(dartPos);
            if ((buttonFlags & 4) > 0)
                dartPos.z += elapsedMs;
            else if ((buttonFlags & 8) > 0)
                dartPos.z -= elapsedMs;
            if ((buttonFlags & 1) > 0) {
                FixedMath.rotationZ(spinVec, elapsedMs * 10);
                FixedMath.transform(dartPos, spinVec);
            } else if ((buttonFlags & 2) > 0) {
                FixedMath.rotationZ(spinVec, -elapsedMs * 10);
                FixedMath.transform(dartPos, spinVec);
            }
            FixedMath.normalizeIfLongerInPlace(dartPos, DartGameScreen.NEAR_ZERO_LENGTH);
            FixedMath.scaleBy(dartPos, dist);
            // The steered vector is written back and syncTether is called, so the tether follows
            // the new anchor in the same frame.
            activeDart.anchor.copyFrom(dartPos);
            activeDart.syncTether();
        }
        // swingDetected is cleared on entering phase 7. Once it is set, the next update removes the
        // throw effect and, when audio exists, throws through aimDart.
        if (swingDetected) {
            // The flag is cleared before acting, so one detected swing produces at most one throw.
            swingDetected = false;
            if (throwEffect != null)
                throwEffect.detach();
            if (LawnDarts.instance.audio != null)
                aimDart();
        }
    }

    /**
     * Computes a dart velocity toward the target point, corrects it for
     * the world's gravity and throws the dart.
     */
    private void aimDart() {
        // vel aliases gameScreen.scratchVec, the same vector the phase 6 fire key fills. Both uses
        // overwrite it before reading it.
        Vec3 vel = LawnDarts.instance.gameScreen.scratchVec;
        dartPos.x = LawnDarts.instance.gameScreen.targetPoint.x;
        dartPos.y = LawnDarts.instance.gameScreen.targetPoint.y;
        dartPos.z = LawnDarts.instance.gameScreen.targetPoint.z;
        // midAngle is the midpoint of the power range, (MIN_POWER + MAX_POWER) / 2. It is both the
        // fallback speed when no arc exists and the centre of the swingSpeed range.
        int midAngle = FixedMath.divide(MAX_POWER + MIN_POWER, FixedMath.fromInt(2));
        // Gravity is passed as -gravity.z so computeArc gets a positive magnitude. When no arc
        // exists (target too high, or negative gravity), the fallback is a velocity of midAngle in
        // y and z.
        if (!computeArc(dartPos, activeDart.position, -LawnDarts.instance.gameScreen.world.gravity.z, vel))
            vel.set(0, midAngle, midAngle);
        // Takes the horizontal unit direction of the arc. dartVel holds twice that direction, and
        // dartPos is then scaled by the wind's dot product with it, giving the wind component
        // along the throw.
        dartPos.x = vel.x;
        dartPos.y = vel.y;
        dartPos.z = 0;
        FixedMath.normalize(dartPos);
        dartVel.x = dartPos.x + dartPos.x;
        dartVel.y = dartPos.y + dartPos.y;
        dartVel.z = 0;
        FixedMath.scaleBy(
            dartPos,
            FixedMath.dot(dartPos, LawnDarts.instance.gameScreen.world.wind));
        // The wind is subtracted and dartVel added into dartPos, and the result replaces the world
        // wind through setWind before the throw is made.
        FixedMath.subtract(dartPos, LawnDarts.instance.gameScreen.world.wind, dartPos);
        FixedMath.accumulate(dartPos, dartVel);
        LawnDarts.instance.gameScreen.world.setWind(dartPos);
        // Maps swingSpeed linearly from the swingSpeedLow..swingSpeedHigh range onto midAngle ±
        // decimalWeight(100). loScreen gives loBoard, hiScreen gives hiBoard, and the halfway
        // point gives midAngle.
        int loScreen = FixedMath.decimalWeight(LawnDarts.instance.menuScreen.swingSpeedLow);
        int hiScreen = FixedMath.decimalWeight(LawnDarts.instance.menuScreen.swingSpeedHigh);
        int loBoard = midAngle - FixedMath.decimalWeight(100);
        int hiBoard = midAngle + FixedMath.decimalWeight(100);
        int range = FixedMath.divide(hiBoard - loBoard, hiScreen - loScreen);
        swingSpeed = loBoard + FixedMath.multiply(swingSpeed - loScreen, range);
        // Like the power-meter throw in onKeyPress, the speed goes into y and z and is then
        // rotated by spin, so the heading alone sets the horizontal direction.
        vel.set(0, swingSpeed, swingSpeed);
        FixedMath.transform(vel, spin);
        throwDart(activeDart.position, vel);
    }

    /**
     * Drives the state machine transitions based on current phase and inputs.
     * Called every frame from update(). Each phase transition sets up the
     * next phase's initial state.
     */
    private void advancePhase() {
        // The early return means each phase's setup runs once, on the transition. A phase that
        // sets nextPhase and returns is followed into that next phase on the next frame's call, or
        // at once when onKeyPress calls this directly.
        if (phase == nextPhase)
            return;
        phase = nextPhase;
        DartGameScreen level = LawnDarts.instance.gameScreen;
        if (phase == 1) {
            buttonFlags = 0;
            // On a local turn (gameType 3 or the human player), the your-throw dialog is shown
            // when any rounds or bonus rounds have been played. Closing it reaches
            // onMarkerStateChanged, which picks phase 2 or 4. On the very first throw, modes 1 and
            // 3 skip the chooser with the default dart, and other modes go to phase 2.
            if (level.gameType == 3 || playerIndex == level.humanPlayer) {
                if (level.bonusRounds != 0 || level.roundCount != 0) {
                    // Player 0 gets 0xFF0000 and player 1 gets 0x3F3FFF. Phase 8 uses the opposite
                    // colours for the opponent dialog.
                    level.yourThrowDialog.color = playerIndex == 0 ? 0xFF0000 : 0x3F3FFF;
                    level.showDialog(level.yourThrowDialog);
                } else if (level.gameMode == 1 || level.gameMode == 3) {
                    chosenDart = 0;
                    nextPhase = 4;
                    return;
                } else {
                    nextPhase = 2;
                    return;
                }
            } else {
                flickTime = 0;
            }
        } else if (phase == 2) {
            activeDart = null;
            // A local player in modes 2 or 3 on the first throw gets type 7 straight away and goes
            // on to aiming (phase 5). Every other local throw goes through the chooser in phase 3.
            if (level.gameType == 3 || playerIndex == level.humanPlayer) {
                if ((level.gameMode == 2 || level.gameMode == 3) && (level.roundCount == 0)
                        && (level.bonusRounds == 0)) {
                    spawnDart(7);
                    synchronized (lock) {
                        setHeading(heading);
                    }
                    nextPhase = 5;
                    swingSpeed = 0;
                    swingReadings = 0;
                    // This is the same aiming setup as phase 4: swing values reset, then the
                    // vibrate and setScreen calls on LawnDarts.instance.audio, which is used here
                    // without the null check that phase 7 makes.
                    LawnDarts.instance.audio.vibrate(FixedMath.decimalWeight(667));
                    LawnDarts.instance.audio.setScreen(level);
                } else {
                    nextPhase = 3;
                }
                return;
            } else if (level.gameType != 0) {
                return;
            }
            int personalScore = level.scoreForPlayer(playerIndex);
            int opponentScore = level.scoreForPlayer(1 - playerIndex);
            int sd = aimScatter;
            int spinMode = tacticMode;
            // On hard difficulty, the computer uses spin mode 1 and half the scatter.
            if (LawnDarts.instance.hardDifficulty) {
                spinMode = 1;
                sd /= 2;
            }
            if ((level.gameMode == 2 || level.gameMode == 3) && (level.roundCount == 0)
                    && (level.bonusRounds == 0)) {
                sd = 50;
            }
            // The landing point chooseDart picks is written into dartPos, and the returned dart
            // type is kept in arcAngle.
            int arcAngle = chooseDart(level.roundCount, personalScore, opponentScore, DartGameScreen.GAME_SCORE_FAR, sd, spinMode, level.targetPoint, dartPos);
            if ((level.gameMode == 2 || level.gameMode == 3) && (level.roundCount == 0)
                    && (level.bonusRounds == 0)) {
                // The forced type 7 throw takes no count. Otherwise a count drops only when
                // positive, so the default dart's -1 is left alone.
                arcAngle = 7;
            } else if (dartCounts[arcAngle] > 0)
                dartCounts[arcAngle]--;
            // When computeArc finds no arc, each velocity component falls back to 0x8000.
            if (!computeArc(dartPos, level.throwOrigin, -level.world.gravity.z, dartVel))
                dartVel.set(0x8000, 0x8000, 0x8000);
            spawnDart(arcAngle);
            // A computer dart starts from level.throwOrigin, not from the held dart's position.
            throwDart(level.throwOrigin, dartVel);
        } else {
            if (phase == 3) {
                // Builds the dart chooser. Types with a nonzero count are listed in ascending
                // order. onKeyPress uses the same filter, so the chooser's currentIndex maps back
                // to the same type.
                level.bonusView = new DiskScene(level.engine, level.camera, false);
                level.bonusView.title = "Choose Dart";
                level.bonusView.highlightColor = playerIndex == 0 ? 0xFF0000 : 0x3F3FFF;
                level.bonusView.setAutoRotate(true);
                level.bonusView.setView(FixedMath.decimalWeight(100), FixedMath.decimalWeight(2500), FixedMath.decimalWeight(900));
                int[] available = new int[7];
                int cnt = 0;
                for (int i = 0; i < 7; i++) {
                    if (dartCounts[i] != 0)
                        available[cnt++] = i;
                }
                level.bonusView.createDiscs(cnt);
                for (int k = 0; k < cnt; k++) {
                    NodeGroup disc = level.bonusView.discs[k];
                    FigureSprite face = new FigureSprite(this.scene);
                    disc.addChild(face);
                    Dart.applyModel(face, disc, available[k], playerIndex, true);
                    // The first entry is type 0 while its count stays nonzero, and it is labelled
                    // without a count. Later entries show the name followed by " x " and the
                    // count.
                    if (k == 0)
                        level.bonusView.labels[k] = Dart.DART_NAMES[available[k]];
                    else
                        level.bonusView.labels[k] =
                            Dart.DART_NAMES[available[k]] + " x " + dartCounts[available[k]];
                    level.bonusView.altLabels[k] = Dart.DART_DESCRIPTIONS[available[k]];
                    // The orientation matrix is rebuilt on every pass and applied to the disc's
                    // first child, the FigureSprite added just above.
                    FixedMath.rotationX(level.bonusView.orientation, FixedMath.toRadians(FixedMath.fromInt(140)));
                    disc.getChild(0).setRotation(level.bonusView.orientation);
                }
                level.bonusView.setLandscape(true);
                level.bonusView.arrangeDiscs();
            } else if (phase == 4) {
                // The chooser is disposed here when phase 4 is entered from phase 3. On the paths
                // from phase 1 or a dialog there is no chooser to dispose.
                if (level.bonusView != null) {
                    level.bonusView.dispose();
                    level.bonusView = null;
                }
                // The default dart's -1 only becomes more negative, so it stays nonzero and
                // remains in the chooser.
                dartCounts[chosenDart]--;
                spawnDart(chosenDart);
                // setHeading with the unchanged heading rebuilds spin and places the new dart at
                // the throw origin.
                synchronized (lock) {
                    setHeading(heading);
                }
                nextPhase = 5;
                swingSpeed = 0;
                swingReadings = 0;
                LawnDarts.instance.audio.vibrate(FixedMath.decimalWeight(667));
                LawnDarts.instance.audio.setScreen(level);
            } else {
                if (phase == 5)
                    return;
                if (phase == 6) {
                    // Each power-meter run starts at MIN_POWER and rising.
                    power = MIN_POWER;
                    powerRising = true;
                    return;
                }
                if (phase == 7) {
                    // The throw effect is set up only when audio is non-null. Its sprite sits
                    // decimalWeight(100) above the dart in z and hangs off the dart's scene graph,
                    // and update detaches it once swingDetected is set.
                    swingDetected = false;
                    if (LawnDarts.instance.audio != null) {
                        swingSpeed = 0;
                        swingReadings = 0;
                        LawnDarts.instance.audio.vibrate(FixedMath.decimalWeight(667));
                        LawnDarts.instance.audio.setScreen(level);
                        throwEffect = new SpriteEntity(scene);
                        throwEffect.placeSprite(FixedMath.decimalWeight(150), FixedMath.decimalWeight(75), true, "/sprites/throw");
                        throwEffect.setMirrored(true);
                        throwEffect.finished = false;
                        dartPos.set(0, 0, FixedMath.decimalWeight(100));
                        FixedMath.accumulate(dartPos, activeDart.position);
                        throwEffect.setPosition(dartPos);
                        activeDart.sceneGraph.addChild(throwEffect);
                        level.needsRedraw = true;
                    }
                } else if (phase == 8) {
                    // The opponent dialog is shown only to the human player outside gameType 3.
                    // Closing it makes onMarkerStateChanged request phase 0.
                    if (level.gameType != 3 && playerIndex == level.humanPlayer) {
                        level.opponentThrowDialog.color = playerIndex == 0 ? 0x3F3FFF : 0xFF0000;
                        level.showDialog(level.opponentThrowDialog);
                    }
                } else if (phase == 9) {
                    // When a dialog is open it is dismissed and nextPhase is left unchanged;
                    // otherwise phase 0 is requested.
                    if (level.gameType != 3 && playerIndex == level.humanPlayer) {
                        if (level.activeDialog != null)
                            level.activeDialog.dismiss();
                        else
                            nextPhase = 0;
                    }
                }
            }
        }
    }


    private void spawnDart(int type) {
        // Each call builds a new Dart and replaces the activeDart reference. The dart is set up by
        // throwFrom with this controller and the type, then recycled, then added to the renderer.
        activeDart = new Dart(scene);
        activeDart.throwFrom(this, type);
        activeDart.recycle();
        scene.renderer.addChild(activeDart);
        // In gameType 0, a computer dart's countdown is zeroed.
        if (LawnDarts.instance.gameScreen.gameType == 0
                && LawnDarts.instance.gameScreen.humanPlayer != playerIndex) {
            activeDart.countdown = 0;
        }
    }


    private void throwDart(Vec3 pos, Vec3 vel) {
        DartGameScreen level = LawnDarts.instance.gameScreen;
        // When the local player throws in a networked game, message 0x19 carries the dart type
        // byte and six ints in the order update reads them on the other side. flushOutput runs
        // even after a write failure has aborted the game.
        if ((level.gameType & 5) == 5 && level.humanPlayer == playerIndex) {
            level.netSession.beginWrite(0x19);
            try {
                level.netSession.output.writeByte(activeDart.type);
                level.netSession.output.writeInt(pos.x);
                level.netSession.output.writeInt(pos.y);
                level.netSession.output.writeInt(pos.z);
                level.netSession.output.writeInt(vel.x);
                level.netSession.output.writeInt(vel.y);
                level.netSession.output.writeInt(vel.z);
            } catch (IOException e) {
                level.abortOnlineGame();
            }
            level.netSession.flushOutput();
        }
        // Position and velocity are set before activate. nextPhase 0 returns this controller to
        // phase 0 on the next advancePhase.
        activeDart.setPosition(pos);
        activeDart.setVelocity(vel);
        activeDart.activate();
        level.nextState = 5;
        nextPhase = 0;
    }


    /**
     * In the chooser, code 8 confirms and codes 5 and 2 spin the discs. Elsewhere, code 8 fires
     * and codes 5, 2, 1 and 6 set the held-key bits 2, 1, 4 and 8 that update reads.
     */
    public final void onKeyPress(int keyCode) {
        DartGameScreen level = LawnDarts.instance.gameScreen;
        if (phase == 3) {
            if (keyCode == 8) {
                // Rebuilds the same ascending list of nonzero-count types as the phase 3 setup, so
                // currentIndex picks the type that was shown.
                int[] available = new int[7];
                int cnt = 0;
                for (int i = 0; i < 7; i++) {
                    if (dartCounts[i] != 0)
                        available[cnt++] = i;
                }
                chosenDart = available[level.bonusView.currentIndex];
                nextPhase = 4;
                // advancePhase runs right away, so the chooser closes and the dart spawns during
                // this key event instead of on the next frame.
                advancePhase();
                return;
            }
            if (keyCode == 5)
                level.bonusView.spinBy(-1);
            else if (keyCode == 2)
                level.bonusView.spinBy(1);
        } else if (keyCode == 8) {
            // Fire during aiming opens the power meter unless LawnDarts.instance.audio is non-null
            // and its getMotionState returns 2, in which case phase 7 follows.
            if (phase == 5) {
                // Fire while aiming opens the power meter (phase 6), or the phase 7 throw when
                // getMotionState() returns 2.
                if (LawnDarts.instance.audio == null
                        || LawnDarts.instance.audio.getMotionState() != 2)
                    nextPhase = 6;
                else
                    nextPhase = 7;
            } else if (phase == 6) {
                Vec3 vel;
                (vel = level.scratchVec).set(0, power, power);
                FixedMath.transform(vel, spin);
                throwDart(activeDart.position, vel);
            } else if (activeDart != null && activeDart.attached) {
                // In any other phase, fire releases a dart that is still attached.
                activeDart.release();
            }
        } else if (keyCode == 5) {
            buttonFlags |= 2;
            // holdTime resets on each press, so the faster heading turn starts over with every new
            // press.
            holdTime = 0;
        } else if (keyCode == 2) {
            buttonFlags |= 1;
            holdTime = 0;
        } else if (keyCode == 1) {
            buttonFlags |= 4;
            holdTime = 0;
        } else if (keyCode == 6) {
            buttonFlags |= 8;
            holdTime = 0;
        }
    }


    public final void onKeyRelease(int keyCode) {
        // Each mask is the complement of the bit onKeyPress sets for that code: -3 clears 2, -2
        // clears 1, -5 clears 4 and -9 clears 8.
        if (keyCode == 5)
            buttonFlags &= -3;
        else if (keyCode == 2)
            buttonFlags &= -2;
        else if (keyCode == 1)
            buttonFlags &= -5;
        else if (keyCode == 6)
            buttonFlags &= -9;
    }


    public final void onMarkerStateChanged(BaseScreen changed) {
        DartGameScreen level = LawnDarts.instance.gameScreen;
        // Called when a dialog closes. After the your-throw dialog, modes 1 and 3 go straight to
        // aiming with the default dart, as the first-throw branch of phase 1 does, and other modes
        // go to phase 2.
        if (changed == level.yourThrowDialog) {
            if (level.gameMode == 1 || level.gameMode == 3) {
                chosenDart = 0;
                nextPhase = 4;
            } else
                nextPhase = 2;
        } else if (changed == level.opponentThrowDialog) {
            nextPhase = 0;
        }
    }


    public final void setHeading(int newHeading) {
        DartGameScreen level = LawnDarts.instance.gameScreen;
        heading = newHeading;
        // Callers in this class hold lock. spin is rebuilt as a z rotation by 411774 minus the
        // heading converted with toRadians. The held dart is placed at throwOrigin, and
        // level.phase becomes 1 unless it is 2.
        FixedMath.rotationZ(spin, 411774 - FixedMath.toRadians(heading));
        if (activeDart != null) {
            level.placeHeldDart(activeDart, level.throwOrigin, spin);
            if (level.phase != 2)
                level.phase = 1;
        }
    }


    /**
     * Applies an avatar selection: loads the body and head models,
     * copies the avatar position, sets avatarName and hides the body.
     *
     * The name is one of "merv", "elco", "sally", or "rick".
     */
    public final void setAvatar(String name) {
        // Expects lower-case names. An unknown name loads no models, moves no position and leaves
        // avatarName as it was. The body ends up hidden even though applyAvatarModels has just
        // made it visible.
        applyAvatarModels(name, avatarBody, avatarHead, aimPos);
        if (name.equals("merv"))
            avatarName = "Merv";
        else if (name.equals("elco"))
            avatarName = "Elco";
        else if (name.equals("sally"))
            avatarName = "Sally";
        else if (name.equals("rick"))
            avatarName = "Rick";
        setAvatarVisible(false);
    }

    /**
     * Applies avatar FigureSprite models and sets head layers.
     * Body and head are optional (pass null to skip).
     * When aimPos is non-null the avatar position is copied into it.
     */
    public static void applyAvatarModels(String name, FigureSprite body, FigureSprite head, Vec3 aimPos) {
        // The four avatars differ only in model paths and position, and all use the same texture.
        // Visibility and layers (1 for the body, 2 for the head) are set even when the name
        // matches none of them.
        if (name.equals("merv")) {
            if (body != null) {
                body.loadFigure("/models/avatars/merv");
                body.setTexture("/textures/textures2");
            }
            if (head != null) {
                head.loadFigure("/models/avatars/mervHead");
                head.setTexture("/textures/textures2");
            }
            if (aimPos != null) aimPos.copyFrom(MERV_POS);
        } else if (name.equals("elco")) {
            if (body != null) {
                body.loadFigure("/models/avatars/elco");
                body.setTexture("/textures/textures2");
            }
            if (head != null) {
                head.loadFigure("/models/avatars/elcoHead");
                head.setTexture("/textures/textures2");
            }
            if (aimPos != null) aimPos.copyFrom(ELCO_POS);
        } else if (name.equals("sally")) {
            if (body != null) {
                body.loadFigure("/models/avatars/sally");
                body.setTexture("/textures/textures2");
            }
            if (head != null) {
                head.loadFigure("/models/avatars/sallyHead");
                head.setTexture("/textures/textures2");
            }
            if (aimPos != null) aimPos.copyFrom(SALLY_POS);
        } else if (name.equals("rick")) {
            if (body != null) {
                body.loadFigure("/models/avatars/rick");
                body.setTexture("/textures/textures2");
            }
            if (head != null) {
                head.loadFigure("/models/avatars/rickHead");
                head.setTexture("/textures/textures2");
            }
            if (aimPos != null) aimPos.copyFrom(RICK_POS);
        }
        if (body != null) {
            body.visible = true;
            body.layer = 1;
        }
        if (head != null) {
            head.visible = true;
            head.layer = 2;
        }
    }

    /**
     * Loads the avatar's body model, optionally its head model, and
     * its texture. Unknown names load nothing.
     */
    public static void loadAvatarModels(String name, boolean swapHead)
            throws IOException {
        // For each known name, queues the body path and, only when swapHead is true, the head path
        // through showDialogQueued, then the shared texture path through playSoundQueued.
        if (name.equals("merv")) {
            LawnDarts.showDialogQueued("/models/avatars/merv", true);
            if (swapHead)
                LawnDarts.showDialogQueued("/models/avatars/mervHead", true);
            LawnDarts.playSoundQueued("/textures/textures2");
        } else if (name.equals("elco")) {
            LawnDarts.showDialogQueued("/models/avatars/elco", true);
            if (swapHead)
                LawnDarts.showDialogQueued("/models/avatars/elcoHead", true);
            LawnDarts.playSoundQueued("/textures/textures2");
        } else if (name.equals("sally")) {
            LawnDarts.showDialogQueued("/models/avatars/sally", true);
            if (swapHead)
                LawnDarts.showDialogQueued("/models/avatars/sallyHead", true);
            LawnDarts.playSoundQueued("/textures/textures2");
        } else if (name.equals("rick")) {
            LawnDarts.showDialogQueued("/models/avatars/rick", true);
            if (swapHead)
                LawnDarts.showDialogQueued("/models/avatars/rickHead", true);
            LawnDarts.playSoundQueued("/textures/textures2");
        }
    }

    /**
     * Dart selection for the computer opponent. Picks a dart type from
     * the score difference, the darts left and the darts already on the
     * board, and writes a randomly scattered landing point.
     *
     * @param round    the current round number
     * @param ourScore this player's score
     * @param oppScore opponent's score
     * @param minDist  not used
     * @param accuracy base scatter of the landing point
     * @param clickFire 1 enables the choices that react to darts on the board
     * @param cam      target point
     * @param landing  output: landing point
     * @return the selected dart type index
     */
    private int chooseDart(int round, int ourScore, int oppScore,
            int minDist, int accuracy, int clickFire,
            Vec3 cam, Vec3 landing) {
        DartGameScreen level = LawnDarts.instance.gameScreen;
        int diff = ourScore - oppScore;
        int idx = 0;
        boolean firstThrow = true;
        int aimAtOpponent = 0;
        int cx = cam.x, cy = cam.y;
        boolean hasOwn = false;
        boolean hasOpp = false;

        // firstThrow becomes false once any dart owned by this controller exists. hasOpp and
        // hasOwn record type 6 darts within FIRE_RANGE of the target. When several opponent ones
        // qualify, cx and cy keep the last one's position.
        for (int i = 0; i < Dart.instances.size(); i++) {
            Dart d = (Dart) Dart.instances.elementAt(i);
            if (d.owner3 == this)
                firstThrow = false;
            if (d.type == 6 && d.owner3 != this
                    && level.distanceFromTarget(d) < Dart.FIRE_RANGE) {
                hasOpp = true;
                cx = d.position.x;
                cy = d.position.y;
            }
            if (d.type == 6 && d.owner3 == this
                    && level.distanceFromTarget(d) < Dart.FIRE_RANGE)
                hasOwn = true;
        }

        // In rounds 0 and 1 a player who is behind takes type 3 if any are left; a player who is
        // level or ahead takes type 0.
        if (round == 0 || round == 1) {
            if (diff < 0) {
                if (diff < 0)
                    idx = dartCounts[3] > 0 ? 3 : 0;
            } else {
                idx = 0;
            }
        } else if (round == 2 || round == 3) {
            // In rounds 2 and 3, a lead above 1 picks type 1. Within one point either way, or
            // further behind, type 4 is aimed at a nearby opponent fire dart when clickFire is 1;
            // otherwise the fallback chains run in order.
            if (diff > 1) {
                idx = dartCounts[1] > 0 ? 1 : 0;
            } else if (diff <= 1 && diff >= -1) {
                if (clickFire == 1 && hasOpp == true && dartCounts[4] > 0) {
                    idx = 4;
                    aimAtOpponent = 1;
                } else
                    idx = dartCounts[1] > 0 ? 1 : dartCounts[3] > 0 ? 3 : 0;
            } else if (diff < -1) {
                if (clickFire == 1 && hasOpp == true && dartCounts[4] > 0) {
                    idx = 4;
                    aimAtOpponent = 1;
                } else
                    idx = dartCounts[6] > 0 ? 6
                            : dartCounts[1] > 0 ? 1 :
                              dartCounts[4] > 0 ? 4 : 0;
            }
        } else if (round == 4) {
            // Example: round 4, diff 0, clickFire 1, no type 6 darts near the target,
            // dartCounts[6] of 1. Both hasOwn tests and the hasOpp test fail, so the chain picks
            // type 6.
            if (diff >= 1) {
                idx = dartCounts[2] > 0 ? 2 :
                      dartCounts[3] > 0 ? 3 :
                      dartCounts[1] > 0 ? 1 : 0;
            } else if (diff == 0) {
                if (clickFire == 1 && hasOwn == true && dartCounts[2] > 0)
                    idx = 2;
                else if (clickFire == 1 && hasOpp == true)
                    idx = 0;
                else
                    idx = (clickFire == 1 && dartCounts[6] > 0) ? 6 :
                          (clickFire == 1 && !firstThrow && dartCounts[2] > 0) ? 2 :
                          dartCounts[3] > 0 ? 3 :
                          dartCounts[1] > 0 ? 1 : 0;
            } else if (diff <= -1 && diff >= -2) {
                if (clickFire == 1 && hasOwn == true && dartCounts[2] > 0)
                    idx = 2;
                else if (clickFire == 1 && hasOpp == true)
                    idx = 0;
                else
                    idx = dartCounts[6] > 0 ? 6 :
                          dartCounts[4] > 0 ? 4 :
                          (clickFire == 1 && !firstThrow && dartCounts[2] > 0) ? 2 :
                          dartCounts[1] > 0 ? 1 : 0;
            } else if (diff <= -3) {
                idx = dartCounts[5] > 0 ? 5 :
                      dartCounts[6] > 0 ? 6 :
                      dartCounts[4] > 0 ? 4 : 0;
            }
        } else if (round == 5) {
            // Round 5 follows the same pattern with different bands. Rounds above 5 match no
            // branch and keep type 0.
            if (diff >= 0) {
                if ((clickFire == 1) && hasOwn == true && (dartCounts[2] > 0))
                    idx = 2;
                else if ((clickFire == 1) && hasOpp == true)
                    idx = 0;
                else
                    idx = dartCounts[1] > 0 ? 1 :
                          (!firstThrow && (dartCounts[2] > 0)) ? 2 :
                          (dartCounts[3] > 0) ? 3 : 0;
            } else if (diff <= -1 && diff >= -2) {
                idx = (clickFire == 1 && hasOwn == true && dartCounts[2] > 0) ? 2 :
                       (clickFire == 1 && hasOpp == true && dartCounts[4] > 0)
                       ? 4 : dartCounts[1] > 0 ? 1 :
                       (!firstThrow && dartCounts[2] > 0) ? 2 :
                       (dartCounts[4] > 0) ? 4 : 0;
            } else if (diff <= -3) {
                if (dartCounts[5] > 0) {
                    idx = 5;
                } else if (dartCounts[4] > 0) {
                    idx = 4;
                } else if (dartCounts[6] > 0) {
                    idx = 6;
                } else
                    idx = 0;
            }
        }
        // The remainder takes the sign of nextInt, so jitter lies strictly between -AIM_RADIUS and
        // AIM_RADIUS.
        int jitter = level.aimRandom.nextInt() % AIM_RADIUS;
        // Type 3 halves the scatter and is returned as type 0, so the caller never sees 3 and
        // never decrements dartCounts[3].
        if (idx == 3) {
            accuracy >>= 1;
            idx = 0;
        }
        // spread is accuracy scaled by the tangent of the scaled jitter. A jitter of 0 gives a
        // spread of 0 and a landing exactly on the aim point.
        int spread = FixedMath.multiply(accuracy, FixedMath.tan(FixedMath.multiply(205887, jitter)));
        // The remainder lies strictly between -205887 and 205887, so angle lies strictly between 0
        // and 411774.
        int angle = level.aimRandom.nextInt() % 205887 + 205887;
        int ax = FixedMath.multiply(spread, FixedMath.cos(angle));
        int bx = FixedMath.multiply(spread, FixedMath.sin(angle));
        // When a type 4 dart is aimed at an opponent fire dart, the scatter is centred on that
        // dart's x and y instead of the target's. z always comes from the target.
        if (aimAtOpponent == 1) {
            landing.x = ax + cx;
            landing.y = bx + cy;
        } else {
            landing.x = ax + cam.x;
            landing.y = bx + cam.y;
        }
        landing.z = cam.z;
        return idx;
    }

    private static boolean computeArc(Vec3 oldPos, Vec3 newPos,
            int power, Vec3 result) {
        // power is the gravity magnitude here, since both callers pass -gravity.z.
        int dx = oldPos.x - newPos.x;
        int dy = oldPos.y - newPos.y;
        int dz = oldPos.z - newPos.z;
        int halfRoot2 = FixedMath.divide(92682, 131072); // sqrt(2) / 2 in 16.16 fixed point
        // rise is the horizontal distance minus the height gain. A negative rise means the target
        // is above a 45-degree line from the start, which no launch at that angle can reach.
        int rise = FixedMath.sqrt(FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy)) - dz;
        if (rise < 0)
            return false;
        if (power < 0)
            return false;
        // The result is a 45-degree launch: horizontal and vertical speeds both equal
        // (√2/2)·h·√(g/rise), with h the horizontal distance. Example with dx 3, dy 4, dz 1, g 10:
        // h is 5 and rise 4, giving x 3.35, y 4.47 and z 5.59. The horizontal speed √(3.35²+4.47²)
        // is 5.59, and the arc passes 1 unit up at 5 units out.
        result.x = FixedMath.divide(FixedMath.multiply(FixedMath.multiply(halfRoot2, dx), power),
                FixedMath.sqrt(FixedMath.multiply(power, rise)));
        result.y = FixedMath.divide(FixedMath.multiply(FixedMath.multiply(halfRoot2, dy), power),
                FixedMath.sqrt(FixedMath.multiply(power, rise)));
        result.z = FixedMath.multiply(halfRoot2,
                FixedMath.sqrt(FixedMath.divide(
                        FixedMath.multiply(FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy), power),
                        rise)));
        return true;
    }
}
