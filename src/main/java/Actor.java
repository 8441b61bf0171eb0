/*
 * Drives one player on the pitch: its position, formation spot, behaviour state, animation and
 * drawing. Position is fixed point with 8 fractional bits, so the pitch spans 0..mapWidth<<8 by
 * 0..mapHeight<<8. Each tick update() clears the aim shift, recomputes the formation spot with
 * updatePosition(), runs the branch for the current state number and ends with computeFrame().
 * computeFrame() packs sprite row, frame and an overlay bit into frame for draw(). setState()
 * starts a behaviour by setting action, animFrame and animLength, and may refuse a change by
 * returning before the state is stored. Ball, possession, pass-target and key fields live on the
 * shared BoardView, and every actor reads and writes them directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game actor — a player on the field.
 * Contains AI position calculation and animation logic.
 */
public final class Actor
{
    /**
     * The BoardView holding match state. Actors read and write its ball, possession, key and
     * replay fields directly, so its team arrays and map size must be set before an Actor is
     * built.
     */
    private BoardView level;

    /**
     * posX/posY are the fixed-point position (pixel = value >> 8). shiftX/shiftY are subtracted
     * from it in draw(); they are zeroed by update and setState and then set only through
     * setAimOffset. targetX/targetY are the state-0 destination chosen by clampTarget.
     */
    public int posX, posY, shiftX, shiftY, targetX, targetY;
    /**
     * nextX/nextY are the formation spot, recomputed by updatePosition on every update and
     * setState. homeX/homeY are the base that spot is offset from, and they are only read in this
     * class.
     */
    public int nextX, nextY, homeX, homeY;
    /**
     * Displacement vectors scaled by the clamped tactical shift in updatePosition. A negative
     * shift uses the left pair and a positive one the right pair, each multiplied by up to
     * 127/128.
     */
    public int leftOffsetX, leftOffsetY, rightOffsetX, rightOffsetY;
    /**
     * When positionLocked is set, clampTarget replaces any target with lockX/lockY. Once the actor
     * is within 8 pixels, the state-0 branch snaps position and direction to lockX/lockY/lockDir.
     */
    public boolean positionLocked;
    public int lockX, lockY, lockDir;
    /**
     * Any of the three flags makes clampTarget and the state-0 branch aim at the ball and makes
     * move() use the fixed factor 420/256. isShadowing also drives highlighting, and isEvading
     * stops the idle timer from re-picking a target.
     */
    public boolean isEvading, isShadowing, isPursuing;
    /**
     * controlMode 1 gets the goalkeeper handling: draw selects keeperSprite, updatePosition makes
     * it follow the ball vertically, and several setState branches refuse it. aiMode is the
     * actor's own shaping mode read by updatePosition (values 1 to 3), separate from the team
     * tactic read there.
     */
    public int skill, aiMode, controlMode;
    public int state;       // current behaviour state
    /**
     * Eight directions as move() applies them: 0 is -x, 3 is +x, 6 is -y, 7 is +y, 1 is -x-y, 5 is
     * +x+y, 2 is -x+y and 4 is +x-y.
     */
    public int direction;
    /**
     * Packed by computeFrame. The low 8 bits index the sprite frame. The bits from 8 up carry
     * phase (goalkeeper) or flagBit, which draw turns into ball-layer visibility.
     */
    public int frame;
    /**
     * Index into team and into the replay history arrays. Slot 0 has its horizontal cell offset
     * zeroed in updatePosition, and the teammate loops for fouls start at 1.
     */
    public int slotIndex;
    /**
     * Per-step distance in fixed point: 428 + 768*skill/100. Skill 50 gives 428 + 384 = 812, about
     * 3.2 pixels per move() call.
     */
    private int baseSpeed;
    public int animFrame;
    /**
     * animLength is the frame count per direction row; computeFrame uses it as a stride and many
     * states use it as their end test. animEnd is the exclusive last frame for the fall states 13
     * and 16.
     */
    private int animLength, animEnd;
    /**
     * Counts update() calls since the last setState, which resets it to 0. A dive ending sets it
     * to -20, and the save check requires tick > 0, so a new dive waits 20 ticks.
     */
    public int tick;
    /**
     * Set to nextRandom(25) + 12 when state 0 or 1 starts. The state-0 walk decrements it and,
     * once it is negative, calls setState(0) again to pick a fresh target.
     */
    private int idleTimer;
    /**
     * Counts non-holder move() calls; after 31 of them speedFactor is re-rolled.
     */
    private int updateCounter;
    /**
     * Scales speed by value/256: 256 is neutral and 500 is about double. At 220 or more
     * computeFrame picks the run animation.
     */
    private int speedFactor;
    /**
     * Selects the sprite sequence in draw(). computeFrame also rewrites it to 0 or 1 for the
     * walking states.
     */
    public int action;
    /**
     * Set by move() and cleared at the top of update(). wasMoving keeps the previous tick's value
     * for the turn-on-release test and the slide tackle odds.
     */
    public boolean justMoved;
    public boolean wasMoving;
    /**
     * Incremented on each state-0 tick. A CPU-team slide tackle (setState(3)) needs it to reach a
     * threshold based on skill and tension, and the tackle resets it.
     */
    public int idleCounter;
    /**
     * When false, update() and draw() return at once.
     */
    public boolean active;
    /**
     * Marks the second half of two-part animations. In state 7 the frames count back down once it
     * is set; in state 4 it switches to the release frames.
     */
    public boolean retreating;
    /**
     * enemies is the other of level.homePlayers and level.awayPlayers, chosen by array identity in
     * the constructor.
     */
    public Actor[] team;
    public Actor[] enemies;
    public int pendingAction;
    /**
     * Chosen at slide start when nextRandom(256) is below 64. When set, slide frames 2 to 4 call
     * spawnLines.
     */
    private boolean shooting;
    /**
     * Direction applied when the turn (6) or dribble (17) animation finishes; during the
     * animation, direction keeps the old heading.
     */
    public int savedDirection;
    /**
     * For controlMode 1 it is OR-ed into frame from bit 8 up. Value 2 makes draw show the ball
     * layers, and it makes several states hide the ball shadow and raise ballHeight.
     */
    public int phase;
    /**
     * For field players it is OR-ed into frame bit 8, and value 1 makes draw show the ball layers
     * for actions 2, 4, 7 and 13. setState clears it first, so each state that carries the ball
     * sets it again.
     */
    private int flagBit;
    /**
     * Set when the shot crosses more than twice the reach range from the keeper. It adds an extra
     * move on even ticks and ends the dive at animLength instead of a later frame.
     */
    private boolean lobbing;
    /**
     * Goalkeeper dive phase: 0 tries to take the ball, 1 deflects it once, and it then becomes 2
     * so the deflection is not repeated.
     */
    private int stage;
    /**
     * Set in state 0 for a shadowing actor near the ball and cleared when state 20 runs. While it
     * is set, draw shows the active marker for human-team actors.
     */
    public boolean highlighted;
    public int bookings;
    public int cardFlags;   // 1 yellow card shown, 2 red card, 3 both (second yellow)
    public boolean inCeremony;   // walking on or off the pitch (scenes 26, 27)

    /**
     * Builds an actor bound to one team array. level.homePlayers and awayPlayers must already be
     * assigned, because enemies is chosen by comparing team with them by reference. Skill is
     * skillOffset plus nextRandom(10) - 5.
     */
    public Actor(BoardView level, Actor[] team, int controlMode, int skillOffset, int slotIndex)
    {
        this.level = level;
        this.team = team;
        this.slotIndex = slotIndex;

        if (this.level.homePlayers == this.team) {
            this.enemies = this.level.awayPlayers;
        } else {
            this.enemies = this.level.homePlayers;
        }

        this.controlMode = controlMode;
        this.skill = skillOffset + this.level.game.nextRandom(10) - 5;
        this.baseSpeed = 428 + ((768 * this.skill) / 100);
        this.active = true;
        this.aiMode = 2;
        this.pendingAction = 0;
        this.animFrame = 0;
        this.idleCounter = 0;
        this.updateCounter = 0;
        // 256 makes (spd * speedFactor) >> 8 leave spd unchanged until the first re-roll.
        this.speedFactor = 256;
        this.phase = 0;
        this.flagBit = 0;
        this.isEvading = false;
        this.isShadowing = false;
        this.isPursuing = false;
        this.bookings = 0;
        // Runs while state still holds its default 0, so the idle branch picks a first target
        // around the fresh formation spot.
        setState(0);
    }

    /**
     * Switches behaviour. It clears the aim shift and flagBit, refreshes the formation spot, then
     * runs the setup branch for newState. A branch that returns early leaves state, tick and frame
     * as they were, so callers that must know whether the change took test state afterwards, as
     * the save check does. Otherwise state is stored, tick is reset and, for animated states,
     * computeFrame runs at once so the first frame shows this tick.
     */
    public final void setState(int newState)
    {
        boolean needsFrame;
        int crossOffset;

        this.shiftX = 0;
        this.shiftY = 0;
        this.flagBit = 0;
        updatePosition();

        // From states 10 and 11 every request is accepted without its setup. State changes, but no
        // target, speed or animation length is prepared; only action 0 and frame 0 are set.
        if (this.state == 11 || this.state == 10) {
            this.action = 0;
            this.animFrame = 0;
            needsFrame = true;
        } else {
            needsFrame = false;

            if (newState == 18) {
                // The goalkeeper cannot enter 18; returning here leaves its current state
                // untouched.
                if (this.controlMode == 1) return;
                this.action = 14;
                this.animFrame = 0;
                this.animLength = 4;
                needsFrame = true;
            } else if (newState == 17) {
                // dribble
                if (this.controlMode == 1) return;
                if (this.state != 0) return;
                this.flagBit = 1;
                this.action = 13;
                this.animFrame = 0;
                this.animLength = 6;

                // savedDirection becomes the next entry of the ring 0,1,6,4,3,5,7,2, whose move()
                // vectors are angular neighbours. For example, direction 3 (+x) saves 5 (+x+y),
                // which is applied when the dribble ends.
                if (this.direction == 0) {
                    this.savedDirection = 1;
                } else if (this.direction == 1) {
                    this.savedDirection = 6;
                } else if (this.direction == 6) {
                    this.savedDirection = 4;
                } else if (this.direction == 4) {
                    this.savedDirection = 3;
                } else if (this.direction == 3) {
                    this.savedDirection = 5;
                } else if (this.direction == 5) {
                    this.savedDirection = 7;
                } else if (this.direction == 7) {
                    this.savedDirection = 2;
                } else if (this.direction == 2) {
                    this.savedDirection = 0;
                }
                needsFrame = true;
            } else if (newState == 13) {
                // fall down
                if (this.controlMode == 1) return;
                // Falls use one 7-frame row: state 13 shows frame 0 only (animEnd 1), 14 frame 1,
                // 15 frames 2-3 and 16 frames 4-6. The four states therefore play one strip in
                // order.
                this.tick = 0;
                this.action = 15;
                this.animFrame = 0;
                this.animEnd = this.animFrame + 1;
                this.animLength = 7;
                needsFrame = true;
            } else if (newState == 14) {
                // Each later fall state starts where the previous one stopped, so animEnd is
                // always animFrame plus that state's frame count.
                this.action = 15; this.animFrame = 1; this.animEnd = this.animFrame + 1; this.animLength = 7; needsFrame = true;
            } else if (newState == 15) {
                this.action = 15; this.animFrame = 2; this.animEnd = this.animFrame + 2; this.animLength = 7; needsFrame = true;
            } else if (newState == 16) {
                this.action = 15; this.animFrame = 4; this.animEnd = this.animFrame + 3; this.animLength = 7; needsFrame = true;
            } else if (newState == 10) {
                // Aims at the pitch centre and faces 7 (+y). No frame is computed here, so the
                // next computeFrame call shows it.
                this.action = 0;
                this.targetX = this.level.mapWidth << 7;
                this.targetY = this.level.mapHeight << 7;
                this.direction = 7;
            } else if (newState == 19) {
                this.action = 0; this.animFrame = 0; needsFrame = true;
            } else if (newState == 20) {
                this.action = 0; this.animFrame = 0; needsFrame = true;
            } else if (newState == 0) {
                // idle / move to position
                this.action = 0;
                // The jitter box is a sixteenth of the mean map side, in fixed point: a 320x200
                // map gives (520>>1)>>4 = 16, then 4096. When nextRandom(256) is below 200 the box
                // drops to 0, so most restarts aim exactly at the formation spot.
                int actorRange = ((this.level.mapHeight + this.level.mapWidth) >> 1) >> 4;
                actorRange <<= 8;
                boolean clamp = false;
                if (this.level.game.nextRandom(256) < 200) {
                    actorRange = 0;
                }
                // Offsets are centred on nextX/nextY by subtracting half the range; for example, a
                // roll of 1000 with range 4096 gives -1048.
                int tempX = this.nextX + this.level.game.nextRandom(actorRange) - (actorRange >> 1);
                int tempY = this.nextY + this.level.game.nextRandom(actorRange) - (actorRange >> 1);
                // The new point is applied through clampTarget only when a second roll is below
                // 192; otherwise the previous target is kept.
                if (this.level.game.nextRandom(256) < 192) {
                    clamp = true;
                }
                // The goalkeeper ignores the jitter. In level states 29 and 30 it is placed at
                // once at mid-height, halfway between the left edge and nextX for the home side,
                // or halfway between nextX and the right edge otherwise, with the target equal to
                // that position. In other states it aims exactly at the formation spot.
                if (this.controlMode == 1) {
                    if (this.level.state == 29 || this.level.state == 30) {
                        if (this.team == this.level.homePlayers) {
                            this.posX = this.nextX >> 1;
                        } else {
                            this.posX = this.nextX + (((this.level.mapWidth << 8) - this.nextX) >> 1);
                        }
                        this.posY = this.level.mapHeight << 7;
                        this.targetX = this.posX;
                        this.targetY = this.posY;
                        clamp = false;
                    } else {
                        tempX = this.nextX;
                        tempY = this.nextY;
                        clamp = true;
                    }
                }
                // computeFrame indexes walk frames as row*8 + animFrame, so the carried-over frame
                // is kept below 8.
                this.animFrame %= 8;
                if (clamp) {
                    clampTarget(tempX, tempY);
                }
                this.idleTimer = this.level.game.nextRandom(25) + 12;
            } else if (newState == 1) {
                this.action = 1;
                this.idleTimer = this.level.game.nextRandom(25) + 12;
                this.animFrame = 0;
                // 500/256 nearly doubles a non-holder's speed until the next re-roll after 31
                // move() calls. update returns state 1 to idle after 10 ticks.
                this.speedFactor = 500;
            } else if (newState == 30) {
                this.animFrame = 0; this.animLength = 2; this.action = 17; needsFrame = true;
                // setAimOffset relies on the shift having been zeroed at the top of this method.
                setAimOffset();
            } else if (newState == 33) {
                this.animFrame = 0; this.animLength = 9; this.action = 23; needsFrame = true;
                setAimOffset();
            } else if (newState == 8) {
                if (this.state != 0) return;
                // Only entered from state 0. animLength 1 serves as the row stride, and update
                // advances the frame every 16 ticks up to 6.
                this.animFrame = 0; this.animLength = 1;
                if (this.controlMode == 1) {
                    this.action = 9;
                } else if (this.level.game.nextRandom(256) < 128) {
                    this.action = 9;
                } else {
                    this.action = 10;
                }
                needsFrame = true;
            } else if (newState == 9) {
                // Only entered from state 0. The goalkeeper always gets action 16; others pick 11
                // or 12 on a nextRandom(256) coin flip.
                if (this.state != 0) return;
                this.animFrame = 0;
                if (this.controlMode == 1) {
                    this.action = 16; this.animLength = 3;
                } else if (this.level.game.nextRandom(256) < 128) {
                    this.action = 11; this.animLength = 4;
                } else {
                    this.action = 12; this.animLength = 3;
                }
                needsFrame = true;
            } else if (newState == 7) {
                if (this.controlMode == 1) return;
                if (this.state != 0) return;
                this.animFrame = 0;
                // retreating false makes update count the frames up first, then back down to 0.
                this.retreating = false;
                this.animLength = 3;
                this.action = 8;
                needsFrame = true;
            } else if (newState == 6) {
                // turn around
                if (this.controlMode == 1 || this.level.ballHolder != this) {
                    // For the goalkeeper, or a player without the ball, there is no turn
                    // animation: the saved heading is applied and the state stays as it was.
                    this.direction = this.savedDirection;
                    return;
                }
                this.flagBit = 1;
                this.animFrame = 0;
                this.animLength = 1;
                this.action = 7;
                // The ball is carried through the turn: its shadow is hidden and flagBit shows the
                // ball layer on the sprite.
                this.level.ballShadowOn = false;
                // The same ball height reset (screen height << 10) appears in many states.
                this.level.ballHeight = this.level.game.height << 10;
                needsFrame = true;
            } else if (newState == 4) {
                this.action = 4;
                this.animFrame = 0;
                // Entered for the pass-target phase in update. flagBit shows the ball on the
                // sprite, and retreating false keeps the actor in the aiming part.
                this.flagBit = 1;
                this.retreating = false;
                needsFrame = true;
            } else if (newState == 31) {
                this.action = 18; this.animFrame = 0; this.animLength = 3; needsFrame = true;
            } else if (newState == 32) {
                // goalkeeper save jump setup
                // If the shot lands farther from the centre than aimTolerance*17/10, the keeper
                // does not jump and tick is set to -20, which delays the next save check.
                crossOffset = this.level.shotCrossY >> 8;
                // Example: with mapHeight 200 and shotCrossY at 150 pixels, crossOffset is 50.
                // With aimTolerance 20 the limit is 340/10 = 34, so the keeper does not dive.
                crossOffset -= (this.level.mapHeight >> 1);
                if (crossOffset < 0) crossOffset = -crossOffset;
                if (crossOffset > ((this.level.aimTolerance * 17) / 10)) { this.tick = -20; return; }
                this.stage = 0;
                // When nextRandom(256) is below 64, stage becomes 1 (deflect rather than take);
                // the dive choices below may overwrite it.
                if (this.level.game.nextRandom(256) < 64) this.stage = 1;
                // The gap is divided by 1024, so mapHeight/130 tiles is compared in that same
                // coarse unit.
                int diffY = (this.level.shotCrossY - this.posY) >> 10;
                int absDiffY = diffY;
                if (absDiffY < 0) absDiffY = -absDiffY;
                // Example: mapHeight 260 gives range 2, so gaps under 2 units (8 pixels) count as
                // central. More than 4 units (16 pixels) sets lobbing.
                int range = this.level.mapHeight / 130;
                this.lobbing = false;
                int shotType = 0;
                // For a central shot, a low ball (ballHeight below 1280) gets dive type 1. A ball
                // between 1280 and 8960 returns without diving and keeps the current state. A
                // higher ball keeps type 0.
                if (absDiffY < range) {
                    if (this.level.ballHeight < 1280) {
                        shotType = 1;
                    } else if (this.level.ballHeight < 8960) {
                        return;
                    }
                } else {
                    // Off-centre shots dive toward the crossing side. Type 3 is for a smaller y
                    // and later moves with direction 6 (-y); type 2 is for a larger y and moves
                    // with direction 7 (+y).
                    if (diffY < 0) {
                        shotType = 3;
                    } else {
                        shotType = 2;
                    }
                    if (absDiffY > (range * 2)) {
                        this.lobbing = true;
                    }
                }
                // On a penalty the keeper keeps its choice only when nextRandom(100) is below
                // skill/10 + 60 (65 at skill 50). Otherwise lobbing is cleared and the dive is
                // re-picked from altShot.
                if (this.level.penaltyPending) {
                    int skillBonus = this.skill / 10;
                    if (this.level.game.nextRandom(100) >= skillBonus + 60) {
                        this.lobbing = false;
                        int altShot = this.level.game.nextRandom(3);
                        // The chain below tests the updated value, so an initial 0 is mapped
                        // twice: altShot 0 gives 1 then 0, 1 gives 2 then 1, and 2 gives 3 then 2.
                        if (shotType == 0) {
                            shotType = 1 + altShot;
                        }
                        if (shotType == 1) {
                            if (altShot == 0) shotType = 0;
                            else shotType = 1 + altShot;
                        } else if (shotType == 2) {
                            if (altShot <= 1) shotType = altShot;
                            else shotType = 3;
                        } else if (shotType == 3) {
                            shotType = altShot;
                        }
                    }
                }
                // Dive types map to actions 19, 21, 20 and 22. Type 1 always takes the ball (stage
                // 0), and the side dives deflect when the ball is low.
                this.animFrame = 0;
                if (shotType == 0) {
                    this.action = 19; this.animLength = 4;
                } else if (shotType == 1) {
                    this.action = 21; this.animLength = 3; this.stage = 0;
                } else if (shotType == 2) {
                    this.action = 20; this.animLength = 7;
                    if (this.level.ballHeight < 1280) this.stage = 1;
                } else if (shotType == 3) {
                    this.action = 22; this.animLength = 7;
                    if (this.level.ballHeight < 1280) this.stage = 1;
                }
                needsFrame = true;
            } else if (newState == 5) {
                this.action = 5; this.animFrame = 0;
                // The goalkeeper's kick strip has 4 frames and the field player's 3. update ends
                // the kick two frames after animLength.
                if (this.controlMode == 1) {
                    this.animLength = 4;
                } else {
                    this.animLength = 3;
                }
                needsFrame = true;
            } else if (newState == 2) {
                // Refused for the goalkeeper. flagBit shows the ball on the sprite during the
                // 3-frame control.
                if (this.controlMode == 1) return;
                this.action = 2; this.animFrame = 0; this.flagBit = 1; needsFrame = true;
            } else if (newState == 3) {
                // A slide tackle needs an outfield tackler, a ball held by a controlMode 0 player
                // and matchPhase 3. Example: skill 50 gives a threshold of 25 + 100 = 125, and
                // with the CPU team's tension at 80, 80>>3 = 10 is taken off. A CPU-team actor
                // must therefore have spent 115 ticks in state 0; human-team tackles skip this
                // wait.
                if (this.controlMode == 1) return;
                if (this.level.ballHolder == null) return;
                if (this.level.ballHolder.controlMode != 0) return;
                if (this.level.matchPhase != 3) return;
                int threshold = (100 - this.skill) / 2 + 100;
                int adjustedThreshold = threshold - ((this.level.cpuTeam == this.level.homePlayers ? this.level.homeTension : this.level.awayTension) >> 3);
                if (this.idleCounter < adjustedThreshold && this.team == this.level.cpuTeam) return;
                // The slide direction is fixed here, and update then moves along it every tick.
                this.direction = BoardView.directionOf(
                    this.level.ballX - this.posX, this.level.ballY - this.posY);
                this.idleCounter = 0;
                if (this.level.game.nextRandom(256) < 64) {
                    this.shooting = true;
                } else {
                    this.shooting = false;
                }
                this.action = 3; this.animFrame = 0; needsFrame = true;
            }
        }

        // Reached only when no branch returned, so a refused change never resets tick.
        this.state = newState;
        this.tick = 0;

        if (needsFrame) {
            computeFrame();
        }
    }

    /**
     * Sets the draw offset for the ball-carrying pose in pixels, then scales it to fixed point;
     * direction 3 gives (14,-8), stored as (3584,-2048). Directions 1, 2 and 7 leave one component
     * as it is, and the final shifts act on whatever is there. Callers must therefore zero
     * shiftX/shiftY first, as update and setState do.
     */
    private void setAimOffset()
    {
        if (this.direction == 0) {
            this.shiftX = -6; this.shiftY = -3;
        } else if (this.direction == 1) {
            this.shiftY = -8;
        } else if (this.direction == 2) {
            this.shiftX = -2;
        } else if (this.direction == 3) {
            this.shiftX = 14; this.shiftY = -8;
        } else if (this.direction == 4) {
            this.shiftX = 10; this.shiftY = -14;
        } else if (this.direction == 5) {
            this.shiftX = 6; this.shiftY = 2;
        } else if (this.direction == 6) {
            this.shiftX = 8; this.shiftY = -14;
        } else if (this.direction == 7) {
            this.shiftY = 2;
        }
        this.shiftX <<= 8;
        this.shiftY <<= 8;
    }

    /**
     * Turns a wanted point into targetX/targetY by applying, in order, ball chasing, the
     * goalkeeper's rush at a nearby ball, the set-piece exclusion square, the position lock and
     * the pitch bounds. Each later step overrides the earlier ones.
     */
    private void clampTarget(int x, int y)
    {
        int blockRadius;
        if (this.isEvading || this.isPursuing || this.isShadowing) {
            // When the level is frozen, field players drop all three chase flags and keep the
            // point they were given.
            if (this.level.frozen && this.controlMode != 1) {
                this.isEvading = false;
                this.isPursuing = false;
                this.isShadowing = false;
            } else {
                x = this.level.ballX;
                y = this.level.ballY;
                if (this.level.ballHolder != null && this.controlMode != 1) {
                    // Chasers of a held ball aim at a jittered point. A 320x200 map gives
                    // (520>>1)>>4 = 16, shifted to 4096, so the point can move up to about 2048 (8
                    // pixels) either way.
                    blockRadius = (this.level.mapWidth + this.level.mapHeight) >> 1;
                    blockRadius = (blockRadius >> 4) << 8;
                    x += this.level.game.nextRandom(blockRadius) - (blockRadius >> 1);
                    y += this.level.game.nextRandom(blockRadius) - (blockRadius >> 1);
                }
            }
        }
        // In open play a goalkeeper charges the ball held by an opponent only when it is within
        // the nearest eighth of the width from its own goal line (mapWidth<<5 in fixed point)
        // and between boxTop and boxBottom.
        if (this.level.state == 0
            && this.level.ballHolder != null
            && this.controlMode == 1
            && this.level.ballHolder.team != this.team)
        {
            if (this.team == this.level.homePlayers) {
                if (this.level.ballX < (this.level.mapWidth << 5)
                    && this.level.ballY > (this.level.boxTop << 8)
                    && this.level.ballY < (this.level.boxBottom << 8))
                {
                    x = this.level.ballX;
                    y = this.level.ballY;
                }
            } else if (this.level.ballX > ((this.level.mapWidth << 8) - (this.level.mapWidth << 5))
                   && this.level.ballY > (this.level.boxTop << 8)
                   && this.level.ballY < (this.level.boxBottom << 8))
            {
                x = this.level.ballX;
                y = this.level.ballY;
            }
        }
        // In set-piece states 13 and 14, everyone except the ball holder stays out of a square
        // around the ball of mapWidth/14 pixels, half as large again for opponents. Example:
        // mapWidth 320 gives 22 pixels (5632), or 8448 for an opponent.
        if ((this.level.state == 13 || this.level.state == 14)
            && this.level.ballHolder != this
            && this.level.ballHolder != null)
        {
            blockRadius = (this.level.mapWidth / 14) << 8;
            if (this.level.ballHolder.team != this.team) {
                blockRadius += blockRadius >> 1;
            }
            int minX = this.level.ballX - blockRadius;
            int minY = this.level.ballY - blockRadius;
            int maxX = this.level.ballX + blockRadius;
            int maxY = this.level.ballY + blockRadius;
            // Inside the square both inner tests hold, so the point moves on both axes to the
            // corner on its side. With the ball at (10000,10000) and radius 5632, the point
            // (9000,12000) becomes (4368,15632).
            if (x > minX && x < maxX && y > minY && y < maxY) {
                if (x > minX && x < maxX) {
                    if (x < this.level.ballX) x = minX;
                    else x = maxX;
                }
                if (y > minY && y < maxY) {
                    if (y < this.level.ballY) y = minY;
                    else y = maxY;
                }
            }
        }
        // The lock wins over every rule above, but it is still clamped to the pitch.
        if (this.positionLocked) {
            x = this.lockX;
            y = this.lockY;
        }
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x > (this.level.mapWidth << 8)) x = (this.level.mapWidth << 8);
        if (y > (this.level.mapHeight << 8)) y = (this.level.mapHeight << 8);
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Advances the position one step along direction. The ball holder's speed depends on
     * dribbleFatigue and the sprint latch. Others use the randomly re-rolled speedFactor, or the
     * fixed 420/256 when chasing. move() also drives the walk-cycle frame for the moving states.
     */
    public final void move()
    {
        int animPeriod = 0;
        int longDiag = 0;
        int spd = this.baseSpeed;
        // Set before the zero-speed exit, so computeFrame still treats this tick as moving.
        this.justMoved = true;

        if (this.level.ballHolder == this) {
            // The ball holder speeds up as dribbleFatigue falls below 150. At 0 the bonus is
            // baseSpeed/2 * 2 = baseSpeed, which doubles the speed; above 150 the bonus becomes
            // negative.
            int remaining = 150 - this.level.dribbleFatigue;
            // Example: baseSpeed 812 and dribbleFatigue 75 give 812 + 406*75/75 = 1218, halved to
            // 609 for the controlled team without the sprint latch.
            spd += (this.baseSpeed / 2) * remaining / 75;
            // The controlled team's holder runs at half speed unless sprintLatch is set.
            if (!this.level.sprintLatch && this.level.humanTeam == this.team) {
                spd >>= 1;
            }
        } else {
            this.updateCounter++;
            // Every 31st call for a non-holder re-rolls speedFactor, so off-ball players change
            // pace over time; 128 gives half speed and 511 almost double.
            if (this.updateCounter > 30) {
                this.updateCounter = 0;
                this.speedFactor = 128 + this.level.game.nextRandom(384);
            }
            if (this.isEvading || this.isPursuing || this.isShadowing) {
                // Example: spd 812 becomes 812*420 >> 8 = 1332 while chasing.
                spd = (spd * 420) >> 8;
            } else {
                spd = (spd * this.speedFactor) >> 8;
            }
        }
        if (spd == 0) return;

        if (this.state == 0 || this.state == 1 || this.state == 20
            || this.state == 10 || this.state == 11 || this.state == 12)
        {
            // States 10 to 12 move at a fixed 620, whatever the skill.
            if (this.state == 10 || this.state == 11 || this.state == 12) {
                spd = 620;
            }
            // The walk frame advances every third tick (every second tick when running, action 1)
            // and wraps after 8 frames.
            animPeriod = 3;
            if (this.action == 1) animPeriod = 2;
            if (this.tick % animPeriod == 0) {
                this.animFrame++;
                if (this.animFrame > 7) this.animFrame = 0;
            }
        }

        // Diagonals use per-axis factors: directions 1 and 5 move 60% on each axis, and 2 and 4
        // move 120%. Example: spd 1000 moves 600 on both axes for 1 and 5, and 1200 for 2 and 4.
        int shortDiag = (spd * 60) / 100;
        longDiag = (spd * 120) / 100;

        switch (this.direction) {
            case 0: this.posX -= spd; break;
            case 1: this.posX -= shortDiag; this.posY -= shortDiag; break;
            case 2: this.posX -= longDiag; this.posY += longDiag; break;
            case 3: this.posX += spd; break;
            case 4: this.posX += longDiag; this.posY -= longDiag; break;
            case 5: this.posX += shortDiag; this.posY += shortDiag; break;
            case 6: this.posY -= spd; break;
            case 7: this.posY += spd; break;
        }
    }

    /**
     * Recomputes nextX/nextY, the spot this actor should hold given where the ball is. The ball's
     * offset from the centre is first shifted for possession and set pieces, then shaped by aiMode
     * and divided by the map size into cells of about ±128. The cells are mapped through the team
     * bias and the left/right offset vectors from homeX/homeY. The result is squeezed by the team
     * tactic, pulled toward the ball and clamped to the pitch.
     */
    public final void updatePosition()
    {
        int fieldX, fieldY, cellX, cellY;

        if (this.level.state >= 50) return;

        // fieldX and fieldY are half the map width and height in fixed point, so cellX/cellY start
        // as the ball's offset from the centre.
        fieldX = this.level.mapWidth << 7;
        fieldY = this.level.mapHeight << 7;
        cellX = this.level.ballX - fieldX;
        cellY = this.level.ballY - fieldY;

        // The side without the ball shifts back one sixteenth of the width (fieldX>>3): away
        // actors toward +x, home actors toward -x.
        if (this.level.ballHolder != null && this.level.ballHolder.team == this.level.homePlayers) {
            if (this.team == this.level.awayPlayers) cellX += fieldX >> 3;
        } else if (this.level.ballHolder != null) {
            if (this.team == this.level.homePlayers) cellX -= fieldX >> 3;
        }

        // Set-piece states move the reference point a quarter of the width: toward +x in states 3
        // and 5, toward -x in 4 and 6.
        if (this.level.state == 3 || this.level.state == 5) {
            cellX += fieldX >> 1;
        } else if (this.level.state == 4 || this.level.state == 6) {
            cellX -= fieldX >> 1;
        } else if (this.level.state == 13) {
            // In state 13, away actors shift a full half width when the ball is in the first
            // quarter (x < mapWidth<<6), and everyone else shifts a quarter. State 14 mirrors this
            // for home actors when the ball is past three quarters.
            if (this.level.ballX < (this.level.mapWidth << 6) && this.team == this.level.awayPlayers) {
                cellX += fieldX;
            } else {
                cellX += fieldX >> 1;
            }
        } else if (this.level.state == 14) {
            if (this.level.ballX > ((this.level.mapWidth << 6) * 3) && this.team == this.level.homePlayers) {
                cellX -= fieldX;
            } else {
                cellX -= fieldX >> 1;
            }
        }

        // aiMode 3 shifts by an eighth of the width. aiMode 2 shifts by a quarter of the offset,
        // capped at an eighth (home caps the positive side, away the negative). aiMode 1 moves the
        // offset by a quarter of the width when it leaves a band, and by an eighth more under a
        // second test while the other side holds the ball.
        if (this.team == this.level.homePlayers) {
            if (this.aiMode == 3) {
                cellX += fieldX / 4;
            } else if (this.aiMode == 2) {
                int adj = cellX >> 2;
                if (adj > (fieldX / 4)) adj = fieldX / 4;
                cellX += adj;
            } else if (this.aiMode == 1) {
                if (cellX > fieldX / 2 || cellX < fieldX / 8) cellX -= fieldX >> 1;
                if (this.level.ballHolder != null && this.level.ballHolder.team == this.level.awayPlayers) {
                    if (cellX > fieldX / 3 || cellX < fieldX / 6) cellX -= fieldX >> 2;
                }
            }
        } else {
            if (this.aiMode == 3) {
                cellX -= fieldX / 4;
            } else if (this.aiMode == 2) {
                int adj = cellX >> 2;
                if (adj < -(fieldX / 4)) adj = -(fieldX / 4);
                cellX += adj;
            } else if (this.aiMode == 1) {
                if (cellX < fieldX / 2 || cellX > (fieldX * 7) / 8) cellX += fieldX >> 1;
                if (this.level.ballHolder != null && this.level.ballHolder.team == this.level.homePlayers) {
                    if (cellX > fieldX / 3 || cellX > (fieldX * 5) / 6) cellX += fieldX >> 2;
                }
            }
        }

        // Dividing by the map size turns the fixed-point offset into cells. A ball at the right
        // edge of a 320-wide map gives (81920 - 40960)/320 = 128, so the ball alone spans about
        // -128..128 before the shifts.
        cellX /= this.level.mapWidth;
        cellY /= this.level.mapHeight;

        // isCPU is set when a controlMode 1 actor holds the ball, or for slot 0. Such actors
        // ignore the horizontal cell, field players among them ignore the vertical one too, and
        // all of them skip the ball pull further down.
        boolean isCPU = false;
        if (this.level.ballHolder != null && this.level.ballHolder.controlMode == 1) isCPU = true;
        if (this.slotIndex == 0) isCPU = true;
        if (isCPU) {
            cellX = 0;
            if (this.controlMode != 1) cellY = 0;
        }

        // cell offset before the away-side flip and bias scaling
        int rawCellX = cellX;
        // The local aiMode holds the team tactic (awayTactic or homeTactic) and shadows the field;
        // later uses of this.aiMode still read the actor's own mode.
        int biasX, biasY, aiMode;
        if (this.team == this.level.awayPlayers) {
            // Negating cellX for away actors makes both teams use the same conventions for
            // biasX/biasY and the left/right offsets.
            cellX = -cellX;
            biasX = this.level.awayBiasX;
            biasY = this.level.awayBiasY;
            aiMode = this.level.awayTactic;
        } else {
            biasX = this.level.homeBiasX;
            biasY = this.level.homeBiasY;
            aiMode = this.level.homeTactic;
        }

        if (biasY != 0) {
            // biasY stretches the cell only on the side biasX leans to. biasY 64 scales by
            // 192/128, so cellX 40 becomes 60 when biasX is positive.
            if ((biasX > 0 && cellX > 0) || (biasX < 0 && cellX < 0)) {
                cellX = (cellX * (biasY + 128)) >> 7;
            }
        }

        // Example: cellX 60 with biasX 20 gives 80, and with rightOffsetX 1280, outX = 80*1280 >>
        // 7 = 800. A total of -200 is clamped to -127 and uses the left offsets multiplied by 127.
        int totalLeft = cellX + biasX;
        int outY, outX;
        if (totalLeft < 0) {
            if (totalLeft < -127) totalLeft = -127;
            outY = -totalLeft * this.leftOffsetY;
            outX = -totalLeft * this.leftOffsetX;
            outY >>= 7;
            outX >>= 7;
        } else {
            if (totalLeft > 127) totalLeft = 127;
            outY = totalLeft * this.rightOffsetY;
            outX = totalLeft * this.rightOffsetX;
            outY >>= 7;
            outX >>= 7;
        }
        this.nextX = this.homeX + outX;
        this.nextY = this.homeY + outY;

        int factor;
        // Tactic 4 scales nextY toward the nearer long edge: the top half around 0, the bottom
        // half around 2*fieldY. With factor = 140 + |rawCellX|, a central ball keeps 140/256 of
        // the distance, so a spot 12800 from the top becomes 7000. From |rawCellX| 117 upward the
        // factor exceeds 256 and the spot moves away from the edge. Only controlMode 0 actors are
        // affected.
        if (aiMode == 4) {
            factor = rawCellX > 0 ? 140 + rawCellX : 140 - rawCellX;
            if (this.controlMode == 0) {
                if (this.nextY < fieldY) {
                    this.nextY *= factor;
                    this.nextY >>= 8;
                } else {
                    this.nextY = -(fieldY << 1) + this.nextY;
                    this.nextY *= factor;
                    this.nextY >>= 8;
                    this.nextY = (fieldY << 1) + this.nextY;
                }
            }
        } else if (aiMode == 5) {
            // Tactic 5 scales the vertical offset from the centre line by the same factor, so
            // field players move toward the middle: 10000 below the centre becomes 5468.
            factor = rawCellX > 0 ? 140 + rawCellX : 140 - rawCellX;
            if (this.controlMode == 0) {
                this.nextY -= fieldY;
                this.nextY *= factor;
                this.nextY >>= 8;
                this.nextY += fieldY;
            }
        }

        // The goalkeeper follows the ball vertically: cellY is halved, clamped to ±64, then scaled
        // by fieldY/(mapHeight/2). Example: mapHeight 200 gives fieldY 25600, so cellY 64 adds
        // 25600*64/100 = 16384, i.e. 64 pixels.
        if (this.controlMode == 1) {
            cellY >>= 1;
            if (cellY < -64) cellY = -64;
            if (cellY > 64) cellY = 64;
            this.nextY += ((fieldY * cellY) / (this.level.mapHeight / 2));
        }

        // Other actors are pulled toward the ball vertically. Taking the spot relative to the
        // centre, the pull closes cellY/1024 of the gap to the edge the ball lies toward; cellY
        // 128 closes one eighth of it.
        if (isCPU == false) {
            this.nextY -= fieldY;
            if (cellY > 0) {
                this.nextY += ((fieldY - this.nextY) * cellY) >> 10;
            } else {
                this.nextY += ((fieldY + this.nextY) * cellY) >> 10;
            }
            this.nextY += fieldY;

            // The horizontal pull uses the actor's own aiMode. Mode 3 closes rawCellX/256 of the
            // gap and mode 2 rawCellX/1024. Mode 1 pulls like mode 3, but only when the ball is in
            // the left half with the away side holding it, or in the right half with the home side
            // holding it.
            this.nextX -= fieldX;
            if (this.aiMode == 3) {
                if (rawCellX > 0) {
                    this.nextX += ((fieldX - this.nextX) * rawCellX) >> 8;
                } else {
                    this.nextX += ((fieldX + this.nextX) * rawCellX) >> 8;
                }
            } else if (this.aiMode == 2) {
                if (rawCellX > 0) {
                    this.nextX += ((fieldX - this.nextX) * rawCellX) >> 10;
                } else {
                    this.nextX += ((fieldX + this.nextX) * rawCellX) >> 10;
                }
            } else if (this.aiMode == 1) {
                boolean bias = false;
                if (this.level.ballX - fieldX < 0) {
                    if (this.level.ballHolder != null && this.level.ballHolder.team == this.level.awayPlayers) bias = true;
                } else {
                    if (this.level.ballHolder != null && this.level.ballHolder.team == this.level.homePlayers) bias = true;
                }
                if (bias == true) {
                    if (rawCellX > 0) {
                        this.nextX += ((fieldX - this.nextX) * rawCellX) >> 8;
                    } else {
                        this.nextX += ((fieldX + this.nextX) * rawCellX) >> 8;
                    }
                }
            }
            this.nextX += fieldX;

            // In level state 26 each side is pulled toward its own end. Home x is scaled by 13/16
            // and kept at least a fortieth of the width left of centre; away is mirrored. Example:
            // width 320 gives 81920 and limits of 40960 ∓ 2048, so a home spot at 60000 becomes
            // 48750 and then 38912.
            if (this.level.state == 26) {
                int halfField = this.level.mapWidth << 8;
                int leftLimit = (halfField >> 1) - (halfField / 40);
                int rightLimit = (halfField >> 1) + (halfField / 40);
                if (this.team == this.level.homePlayers) {
                    this.nextX = (this.nextX * 13) / 16;
                    if (this.nextX > leftLimit) this.nextX = leftLimit;
                } else {
                    int diff = halfField - this.nextX;
                    diff = (diff * 13) / 16;
                    this.nextX = halfField - diff;
                    if (this.nextX < rightLimit) this.nextX = rightLimit;
                }
            }
        }

        // In set-piece states 13 and 14, field players keep a twentieth of the width from both
        // ends: 4096 (16 pixels) on a 320-wide map. The goalkeeper, and everyone in other states,
        // uses the whole pitch.
        int fieldSize = 0;
        if (this.level.state == 13 || this.level.state == 14) {
            if (this.controlMode != 1) {
                fieldSize = (this.level.mapWidth << 8) / 20;
            }
        }
        if (this.nextX < fieldSize) this.nextX = fieldSize;
        if (this.nextY < 0) this.nextY = 0;
        if (this.nextX > (this.level.mapWidth << 8) - fieldSize) {
            this.nextX = (this.level.mapWidth << 8) - fieldSize;
        }
        if (this.nextY > (this.level.mapHeight << 8)) {
            this.nextY = (this.level.mapHeight << 8);
        }
    }

    /**
     * One game tick for this actor. It records last tick's movement, clears the aim shift,
     * refreshes the formation spot, then runs the branch for the current state. A branch may
     * change state and return early; in that case the branch itself calls computeFrame when it
     * needs the new pose at once. Otherwise computeFrame runs at the end, so frame reflects this
     * tick's direction and animFrame.
     */
    public final void update()
    {
        int oldDir, cx, cy;
        int limit;

        if (!this.active) return;
        oldDir = this.direction;
        // Copied before justMoved is cleared, so wasMoving still describes the previous tick while
        // this tick's move() calls set justMoved again.
        this.wasMoving = this.justMoved;
        this.tick++;
        this.shiftX = 0;
        this.shiftY = 0;
        this.justMoved = false;
        updatePosition();

        // Animation 18 advances on even ticks and returns to idle after animLength (4) frames,
        // about 8 ticks.
        if (this.state == 18) {
            if ((this.tick & 1) == 0) {
                this.animFrame++;
                if (this.animFrame >= this.animLength) {
                    setState(0);
                    computeFrame();
                    return;
                }
            }
        } else if (this.state == 13) {
            if (this.tick > 5) {
                this.tick = 0;
                this.animFrame++;
                if (this.animFrame >= this.animEnd) {
                    if (this.level.state == 56) {
                        setState(14);
                        return;
                    }
                    if (this.level.game.nextRandom(256) < 96) {
                        setState(14);
                        return;
                    }
                    setState(0);
                    return;
                }
            }
        } else if (this.state == 14) {
            // After 31 ticks on the ground, a nextRandom(256) above 96 gets the actor up (16) and
            // the rest lie longer (15); level state 56 always lies longer.
            if (this.tick > 30) {
                this.tick = 0;
                if (this.level.state == 56) { setState(15); return; }
                if (this.level.game.nextRandom(256) > 96) {
                    setState(16);
                } else {
                    setState(15);
                }
                return;
            }
        } else if (this.state == 15) {
            // Alternates frames 2 and 3 every 8 ticks for 70 ticks, then gets up.
            this.animFrame = 2 + ((this.tick >> 3) & 1);
            if (this.tick > 70) { setState(16); return; }
        } else if (this.state == 16) {
            // Get-up frames 4 to 6 advance every 5 ticks, about 15 ticks in all.
            if (this.tick > 4) {
                this.tick = 0;
                this.animFrame++;
                if (this.animFrame >= this.animEnd) {
                    this.animFrame = 0;
                    // Getting up ends with the player facing the direction given by
                    // BoardView.reverseDirection.
                    this.direction = BoardView.reverseDirection(this.direction);
                    setState(0);
                    computeFrame();
                    return;
                }
            }
        } else if (this.state == 1) {
            // A short burst: the actor moves every tick and returns to idle after 10.
            move();
            if (this.tick > 10) setState(0);
            // A goalkeeper holding the ball outside open play keeps the ball at the aim offset.
            if (this.level.matchPhase != 3 && this.level.ballHolder == this && this.controlMode == 1) {
                setAimOffset();
            }
        } else if (this.state == 10) {
            move();
            this.level.ballShadowOn = false;
            this.level.ballHeight = this.level.game.height << 10;
            // The run that starts in state 10 ends once posY passes mapHeight<<4, a sixteenth of
            // the field height.
            if (this.posY > (this.level.mapHeight << 4)) { setState(0); }
        } else if (this.state == 11) {
            // Heads for the middle of the top edge (x at the centre, y 0) and switches to 12 once
            // within 20 pixels.
            int gx = (this.level.mapWidth << 7);
            int gy = 0;
            int dx = gx - this.posX;
            int dy = gy - this.posY;
            this.direction = BoardView.directionOf(dx, dy);
            dx >>= 8; dy >>= 8;
            int dist = this.level.distance(dx, dy);
            if (dist <= 20) { setState(12); return; }
            // After adjustDirection and move, the direction snaps back to the old one if that is now
            // the exact heading; this prevents a one-tick wobble between two directions.
            if (oldDir != this.direction) {
                this.direction = this.level.adjustDirection(this.direction, oldDir);
            }
            move();
            gx = (this.level.mapWidth << 7);
            gy = 0;
            dx = gx - this.posX;
            dy = gy - this.posY;
            int tmpDir = BoardView.directionOf(dx, dy);
            if (tmpDir != this.direction) {
                if (tmpDir == oldDir) this.direction = tmpDir;
            }
            this.level.ballShadowOn = false;
            this.level.ballHeight = this.level.game.height << 10;
        } else if (this.state == 12) {
            // Carries on past the top edge toward y = -76800, 300 pixels out. draw skips actors
            // above -94 pixels when a tunnelImage exists (-752 without one), so the actor leaves
            // view on the way.
            int gx = (this.level.mapWidth << 7) - this.posX;
            int gy = -76800 - this.posY;
            this.direction = BoardView.directionOf(gx, gy);
            if (oldDir != this.direction) {
                this.direction = this.level.adjustDirection(this.direction, oldDir);
            }
            move();
            this.level.ballShadowOn = false;
            this.level.ballHeight = this.level.game.height << 10;
        } else if (this.state == 20) {
            // Runs to the ball. Within 8 pixels it faces the kick target, sets kickDelay to 0 and
            // starts the kick (5); the goalkeeper starts at frame 2, which shortens its kick.
            int gx = this.level.ballX;
            int gy = this.level.ballY;
            this.highlighted = false;
            int dx = gx - this.posX;
            int dy = gy - this.posY;
            dx >>= 8; dy >>= 8;
            int dist = this.level.distance(dx, dy);

            if (dist < 8) {
                move();
                this.level.kickDelay = 0;
                gx = this.level.kickTargetX - this.level.ballX;
                gy = this.level.kickTargetY - this.level.ballY;
                this.direction = BoardView.directionOf(gx, gy);
                setState(5);
                if (this.controlMode == 1) this.animFrame = 2;
                computeFrame();
            } else {
                this.direction = BoardView.directionOf(gx - this.posX, gy - this.posY);
                if (oldDir != this.direction) {
                    this.direction = this.level.adjustDirection(this.direction, oldDir);
                }
                move();
                gx = this.level.ballX;
                gy = this.level.ballY;
                if (!this.positionLocked) {
                    int tmpDir = BoardView.directionOf(gx - this.posX, gy - this.posY);
                    if (tmpDir != this.direction && tmpDir == oldDir) {
                        this.direction = tmpDir;
                    }
                }
            }
        } else if (this.state == 0) {
            // idle / AI movement
            this.idleCounter++;
            int targetX = this.targetX;
            int targetY = this.targetY;
            boolean isAI = false;

            // A shadowing actor whose distance() to the ball is within the mean of screen width
            // and height is highlighted. If the enemies hold the ball, isAI is set, which sends a
            // human-team actor to the key-driven branch below instead of the automatic walk.
            if (this.isShadowing) {
                int ballDist0 = this.level.distance(
                    (this.level.ballX - this.posX) >> 8,
                    (this.level.ballY - this.posY) >> 8);
                int threshold0 = (this.level.game.width + this.level.game.height) >> 1;
                if (ballDist0 <= threshold0) {
                    if (this.level.ballHolder != null) {
                        if (this.level.ballHolder.team == this.enemies) {
                            isAI = true;
                            this.highlighted = true;
                        }
                    } else {
                        this.highlighted = true;
                    }
                }
            }

            // Tackle range is a square reaching 5632 (22 pixels) each way from this actor. The
            // goalkeeper takes a free ball, or an opponent's ball within 2816 (11 pixels); the
            // robbed holder falls (13).
            if (this.level.ballHolder != this && this.level.matchPhase == 3) {
                int bx = 0, by = 0;
                bx = this.level.ballX - this.posX;
                by = this.level.ballY - this.posY;
                int maxRange = 5632;
                if (bx >= -maxRange && by >= -maxRange && bx <= maxRange && by <= maxRange) {
                    if (this.controlMode == 1) {
                        if (this.level.ballHolder == null) {
                            this.level.startUnitMove(this, false);
                        } else if (this.level.ballHolder.team != this.team) {
                            int minRange = 2816;
                            if (bx >= -minRange && by >= -minRange && bx <= minRange && by <= minRange) {
                                Actor prevHolder = this.level.ballHolder;
                                if (this.level.startUnitMove(this, false)) {
                                    prevHolder.setState(13);
                                    // A nextRandom(256) below 20 books a foul. Teammates from slot
                                    // 1 up that are closer than the screen height in pixels are
                                    // asked to enter state 7, and the level records the booked
                                    // slot and side (1 home, 2 away).
                                    if (this.level.game.nextRandom(256) < 20) {
                                        for (int mate = 1; mate < this.level.unitCount; mate++) {
                                            if (mate != this.slotIndex) {
                                                int mateDist = this.level.distance(
                                                    (this.team[mate].posX - this.posX) >> 8,
                                                    (this.team[mate].posY - this.posY) >> 8);
                                                if (mateDist < this.level.game.height) {
                                                    this.team[mate].setState(7);
                                                }
                                            }
                                        }
                                        this.level.ballFree = false;
                                        this.level.bookedIndex = this.slotIndex;
                                        if (this.team == this.level.homePlayers) this.level.foulSide = 1;
                                        else this.level.foulSide = 2;
                                        this.level.bookedTeam = this.level.foulSide;
                                    }
                                }
                            }
                        }
                    } else if (this.level.possessionTicks > 40) {
                        // Outfield tackles are rate-limited by possessionTicks: above 40 an
                        // attempt is made and the counter drops to 20. The attempt succeeds only
                        // when nextRandom(150) is below skill.
                        this.level.possessionTicks = 20;
                        if (this.level.game.nextRandom(150) < this.skill) {
                            if (this.level.ballHolder == null) {
                                this.level.startUnitMove(this, false);
                            } else if (this.level.ballHolder.team != this.team) {
                                Actor holder = this.level.ballHolder;
                                boolean canTake = true;
                                // When canReach holds for the reversed tackle direction and the
                                // holder's direction, only 5% of these tackles are allowed.
                                if (this.level.canReach(BoardView.reverseDirection(this.direction), this.level.ballHolder.direction, this.level.ballHolder)) {
                                    if (this.level.game.nextRandom(1000) >= 50) {
                                        canTake = false;
                                    }
                                }
                                if (canTake) {
                                    if (this.level.startUnitMove(this, false)) {
                                        holder.setState(13);
                                        if (this.level.game.nextRandom(256) < 20) {
                                            for (int mate = 1; mate < this.level.unitCount; mate++) {
                                                if (mate != this.slotIndex) {
                                                    int mateDist = this.level.distance(
                                                        (this.team[mate].posX - this.posX) >> 8,
                                                        (this.team[mate].posY - this.posY) >> 8);
                                                    if (mateDist < this.level.game.height) {
                                                        this.team[mate].setState(7);
                                                    }
                                                }
                                            }
                                            this.level.ballFree = false;
                                            this.level.bookedIndex = this.slotIndex;
                                            if (this.team == this.level.homePlayers) this.level.foulSide = 1;
                                            else this.level.foulSide = 2;
                                            this.level.bookedTeam = this.level.foulSide;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // goalkeeper save check
                if (this.level.shotSide != 0 && this.controlMode == 1) {
                    // Only the goalkeeper of the side named by shotSide (1 home, 2 away) checks
                    // for a save.
                    if (this.level.shotSide == 1 && this.team == this.level.homePlayers
                        || this.level.shotSide == 2 && this.team == this.level.awayPlayers)
                    {
                        // Distances here are in 4-pixel units (>> 10). Example: mapWidth 320 gives
                        // threshold 5. A ball speed of 12 doubles it to 10, a speed above 15 makes
                        // it 20, and a speed below 4 halves it to 2.
                        int bdx = (this.level.ballX - this.posX) >> 10;
                        int bdy = (this.level.ballY - this.posY) >> 10;
                        int dist = this.level.distance(bdx, bdy);
                        int ballSpeed = this.level.distance(this.level.ballVX >> 10, this.level.ballVY >> 10);
                        int threshold = this.level.mapWidth / 60;
                        if (ballSpeed > 10) {
                            threshold <<= 1;
                            if (ballSpeed > 15) threshold <<= 1;
                        } else if (ballSpeed < 4) {
                            threshold >>= 1;
                        }
                        // tick > 0 enforces the 20-tick pause after a dive, and the keeper never
                        // dives for a ball slower than 2.
                        if (dist < threshold && this.tick > 0 && ballSpeed >= 2) {
                            // The dive also needs the keeper within its box depth of its own end.
                            // setState(32) may still refuse (off-target or mid-height shot), so
                            // the branch returns only when state really became 32.
                            if (this.team == this.level.homePlayers
                                && this.posX < (this.level.boxDepth << 8))
                            {
                                setState(32);
                                if (this.state == 32) return;
                            } else if (this.team == this.level.awayPlayers
                                && this.posX > ((this.level.mapWidth - this.level.boxDepth) << 8))
                            {
                                setState(32);
                                if (this.state == 32) return;
                            }
                        }
                    }
                }
            }

            // Position before this tick's movement, used for the weather dots delta.
            int actualX = this.posX;
            int actualY = this.posY;

            // goalkeeper holding the ball
            if (this.controlMode == 1 && this.level.ballHolder == this) {
                if (this.phase == 2) {
                    this.level.ballShadowOn = false;
                    this.level.ballHeight = this.level.game.height << 10;
                }
                // Once tick exceeds 60, each tick a nextRandom(256) below 16 starts state 30
                // unless the level is frozen. Either way the rest of the tick is skipped.
                if (this.level.game.nextRandom(256) < 16 && this.tick > 60) {
                    if (this.level.frozen == false) {
                        setState(30);
                    }
                    return;
                }
            }

            // The automatic branch serves every actor of the non-human team and every human-team
            // actor that neither holds the ball nor is key-steered. Within it, only a CPU-team
            // holder dribbles or picks passes.
            if ((this.level.ballHolder != this && !isAI) || this.team != this.level.humanTeam) {
                if (this.level.ballHolder == this && this.team == this.level.cpuTeam) {
                    if (this.level.matchPhase == 3) {
                        // In open play the CPU holder always moves toward +x (home) or -x (away)
                        // by a random amount below half the width. targetY is re-rolled every 8
                        // ticks as an offset from the centre.
                        int pushX = this.level.game.nextRandom(this.level.mapWidth << 7);
                        int fieldHeight = (this.level.mapHeight << 8);

                        if ((this.tick & 7) == 1) {
                            this.targetY = this.level.game.nextRandom(this.level.mapHeight << 8);
                            this.targetY -= this.level.mapHeight << 7;
                        }
                        if (this.team == this.level.awayPlayers) pushX = -pushX;

                        int aimY = this.targetY + (this.level.mapHeight << 7);

                        // aimY is kept 1% of the height from both edges: 512 (2 pixels) on a
                        // 200-high map.
                        if (aimY < (fieldHeight / 100)) aimY = fieldHeight / 100;
                        if (aimY > (fieldHeight - (fieldHeight / 100))) aimY = fieldHeight - (fieldHeight / 100);

                        cy = aimY - this.posY;

                        // With both components 0 the heading is left unchanged.
                        if (pushX != 0 || cy != 0) {
                            this.direction = BoardView.directionOf(pushX, cy);
                            if (oldDir != this.direction) {
                                this.direction = this.level.adjustDirection(this.direction, oldDir);
                                // A sharp change of direction (canReach) goes through the turn
                                // state 6 instead of snapping; savedDirection is applied when that
                                // animation finishes.
                                if (this.level.canReach(this.direction, oldDir, this)) {
                                    this.savedDirection = this.direction;
                                    this.direction = oldDir;
                                    setState(6);
                                    return;
                                }
                            }
                            move();
                        }
                    } else if (this.level.matchPhase != 0) {
                        int refPlayer;
                        // Outside open play the CPU holder picks a pass target every 16 ticks:
                        // from the first third of passTargets in set-piece states 13 and 14,
                        // otherwise from the second half. A newly chosen target is asked to enter
                        // state 7 when nextRandom(300) is below 100, and the index is clamped into
                        // the list.
                        if ((this.tick & 15) == 0) {
                            if (this.level.state == 13 || this.level.state == 14) {
                                this.level.passTargetIndex = this.level.game.nextRandom(this.level.passTargetCount / 3);
                            } else {
                                refPlayer = this.level.game.nextRandom(this.level.passTargetCount >> 1) + (this.level.passTargetCount >> 1);
                                if (this.level.passTargetIndex != refPlayer && refPlayer != -1) {
                                    if (this.level.game.nextRandom(300) < 100) {
                                        this.level.passTargets[refPlayer].setState(7);
                                    }
                                }
                                this.level.passTargetIndex = refPlayer;
                                if (this.level.passTargetIndex >= this.level.passTargetCount) {
                                    this.level.passTargetIndex = this.level.passTargetCount - 1;
                                }
                                if (this.level.passTargetIndex < 0) this.level.passTargetIndex = 0;
                            }
                        }
                        refPlayer = this.level.passTargetIndex;
                        // -1 means no pass target is selected.
                        if (refPlayer != -1) {
                            cx = this.level.passTargets[refPlayer].posX - this.posX;
                            cy = this.level.passTargets[refPlayer].posY - this.posY;
                            // noTurn keeps the current heading even while a target is selected.
                            if (!this.level.noTurn) {
                                this.direction = BoardView.directionOf(cx, cy);
                                if (oldDir != this.direction) {
                                    this.direction = this.level.adjustDirection(this.direction, oldDir);
                                }
                            }
                        }
                    }
                } else {
                    // move towards target
                    if ((this.isEvading || this.isPursuing || this.isShadowing) && !this.positionLocked) {
                        // Chasing actors aim at the ball itself; a locked actor keeps its target.
                        targetX = this.level.ballX;
                        targetY = this.level.ballY;
                    }
                    int dist = this.level.distance(
                        (targetX - this.posX) >> 8,
                        (targetY - this.posY) >> 8);
                    // Beyond 8 pixels the actor walks. Within that, a locked actor snaps to its
                    // lock and others stand facing the ball.
                    if (dist >= 8) {
                        this.direction = BoardView.directionOf(targetX - this.posX, targetY - this.posY);
                        if (oldDir != this.direction) {
                            this.direction = this.level.adjustDirection(this.direction, oldDir);
                        }
                        move();
                        if (!this.positionLocked) {
                            int tmpDir = BoardView.directionOf(targetX - this.posX, targetY - this.posY);
                            if (tmpDir != this.direction && tmpDir == oldDir) {
                                this.direction = tmpDir;
                            }
                        }
                    } else if (this.positionLocked) {
                        this.posX = this.lockX;
                        this.posY = this.lockY;
                        this.direction = this.lockDir;
                    } else {
                        this.direction = BoardView.directionOf(
                            this.level.ballX - this.posX,
                            this.level.ballY - this.posY);
                    }
                    // When idleTimer runs out, setState(0) re-picks a target around the fresh
                    // formation spot; evading actors keep theirs.
                    this.idleTimer--;
                    if (this.idleTimer < 0 && !this.isEvading) {
                        setState(0);
                    }
                }
            } else if (this.level.matchPhase == 3) {
                // manual control
                int keyX = 0, keyY = 0;
                // The goalkeeper is never steered by keys.
                if (this.controlMode != 1) {
                    if (this.level.upWindow > 0) {
                        // Key input is turned into an isometric screen vector: up gives
                        // (-1,-1)*32768 and a second key cancels one axis.
                        keyX = -32768; keyY = -32768;
                        if (this.level.leftWindow > 0) { keyX = 0; }
                        else if (this.level.rightWindow > 0) { keyY = 0; }
                    } else if (this.level.downWindow > 0) {
                        keyX = 32768; keyY = 32768;
                        if (this.level.leftWindow > 0) { keyY = 0; }
                        else if (this.level.rightWindow > 0) { keyX = 0; }
                    } else if (this.level.leftWindow > 0) {
                        keyX = 32768; keyY = -32768;
                        if (this.level.upWindow > 0) { keyY = 0; }
                        else if (this.level.downWindow > 0) { keyX = 0; }
                    } else if (this.level.rightWindow > 0) {
                        keyX = -32768; keyY = 32768;
                        if (this.level.upWindow > 0) { keyY = 0; }
                        else if (this.level.downWindow > 0) { keyX = 0; }
                    }
                    // Releasing all keys after moving requests a turn to the current heading. A
                    // non-holder simply keeps that heading; the holder plays the short turn state.
                    if (keyX == 0 && keyY == 0) {
                        if (this.wasMoving) {
                            this.savedDirection = this.direction;
                            setState(6);
                        }
                    } else {
                        // directionOf turns the key vector into one of the eight directions; only
                        // the ratio of the components matters.
                        this.direction = BoardView.directionOf(keyX, keyY);
                        if (oldDir != this.direction) {
                            if (this.level.canReach(this.direction, oldDir, this)) {
                                this.savedDirection = this.direction;
                                this.direction = oldDir;
                                setState(6);
                                return;
                            }
                            this.direction = this.level.adjustDirection(this.direction, oldDir);
                        }
                        move();
                    }
                }
            } else if (this.level.matchPhase != 0) {
                // Outside open play the key-controlled holder keeps the current pass target until
                // keyStar or key0 changes it.
                int refPlayer = this.level.passTargetIndex;
                // keyStar (previous) and key0 (next) are consumed here, so a single key press changes the
                // selected teammate only once. The selection wraps at both ends of the team.
                if (this.level.game.keyStar) {
                    this.level.game.keyStar = false;
                    if (refPlayer == -1) {
                        refPlayer = 0;
                    } else {
                        refPlayer--;
                        if (refPlayer < 0) {
                            refPlayer = this.level.passTargetCount - 1;
                        }
                    }
                }
                if (this.level.game.key0) {
                    this.level.game.key0 = false;
                    if (refPlayer == -1) {
                        refPlayer = 0;
                    } else {
                        refPlayer++;
                        if (refPlayer >= this.level.passTargetCount) {
                            refPlayer = 0;
                        }
                    }
                }
                // A newly selected target is asked to enter state 7 when nextRandom(300) is below
                // 100.
                if (this.level.passTargetIndex != refPlayer && refPlayer != -1) {
                    if (this.level.game.nextRandom(300) < 100) {
                        this.level.passTargets[refPlayer].setState(7);
                    }
                }
                this.level.passTargetIndex = refPlayer;
                if (refPlayer != -1) {
                    cx = this.level.passTargets[refPlayer].posX - this.posX;
                    cy = this.level.passTargets[refPlayer].posY - this.posY;
                    if (!this.level.noTurn) {
                        this.direction = BoardView.directionOf(cx, cy);
                        if (oldDir != this.direction) {
                            this.direction = this.level.adjustDirection(this.direction, oldDir);
                        }
                    }
                }
            }

            // ball holder extra behaviors
            if (this == this.level.ballHolder) {
                // In weatherMode 3 the holder leaves dots along this tick's movement, the current
                // position minus the one saved before moving.
                if (this.level.weatherMode == 3 && this.justMoved) {
                    this.level.spawnDots(this.posX, this.posY, this.posX - actualX, this.posY - actualY);
                }
                if (this.level.matchPhase == 3) {
                    // Dribble bounce: strength grows by 2 on each moving tick. ballHeight follows
                    // strength<<7 up to 6, then (10 - strength)<<7 floored at 0. Trace: 2, 4 and 6
                    // give 256, 512 and 768; 8 gives 256; 10 to 16 give 0. The step past 16 caps
                    // at 16 and sets dribbleBurst, after which strength falls by 1 per tick with
                    // the ball on the ground until reaching 0 clears the burst.
                    int strength = 0;
                    if (this.justMoved) {
                        strength = this.level.dribbleStrength;
                        if (this.level.dribbleBurst == false) {
                            strength += 2;
                            if (strength > (15 + 1)) {
                                strength = 15 + 1;
                                this.level.dribbleBurst = true;
                            }
                            if (strength <= 6) {
                                this.level.ballHeight = strength << 7;
                            } else {
                                this.level.ballHeight = (10 - strength) << 7;
                                if (this.level.ballHeight < 0) this.level.ballHeight = 0;
                            }
                        } else {
                            strength--;
                            if (strength <= 0) {
                                strength = 0;
                                this.level.dribbleBurst = false;
                            }
                            this.level.ballHeight = 0;
                        }
                        this.level.dribbleStrength = strength;
                    } else {
                        // Standing still resets the bounce, so it restarts from 0 on the next
                        // moving tick.
                        this.level.dribbleStrength = 0;
                        this.level.dribbleBurst = false;
                    }

                    // The controlled team's holder without sprint keeps the ball closer: strength
                    // 16 becomes 12.
                    if (!this.level.sprintLatch && this.level.humanTeam == this.team) {
                        strength = (strength * 3) >> 2;
                    }

                    // The ball's draw offset in pixels depends on direction and reaches further as
                    // strength grows; diagonals use 80% of the strength. Example: direction 3 with
                    // strength 12 puts the ball 27 pixels along x.
                    int sx = 0, sy = 0;
                    int diagonalStrength = (strength * 8) / 10;
                    if (this.direction == 0) { sx = -1 - strength; sy = -5; }
                    else if (this.direction == 1) { sx = 2 - diagonalStrength; sy = -11 - diagonalStrength; }
                    else if (this.direction == 2) { sx = -diagonalStrength; sy = -4 + diagonalStrength; }
                    else if (this.direction == 3) { sx = 15 + strength; sy = -5; }
                    else if (this.direction == 4) { sx = 20 + diagonalStrength; sy = -16 - diagonalStrength; }
                    else if (this.direction == 5) { sx = 8 + diagonalStrength; sy = diagonalStrength; }
                    else if (this.direction == 6) { sx = 10; sy = -14 - strength; }
                    else if (this.direction == 7) { sx = -1; sy = 2 + strength; }
                    this.level.ballDrawOffX = sx;
                    this.level.ballDrawOffY = sy;
                } else {
                    // Outside open play the held ball sits at the aim offset instead.
                    this.setAimOffset();
                }
            }
        } else if (this.state == 8) {
            // Advances every 16 ticks and returns to idle after 6 frames, about 96 ticks.
            if ((this.tick & 15) == 0) {
                this.animFrame++;
                if (this.animFrame >= 6) {
                    this.animFrame = 0;
                    setState(0);
                    return;
                }
            }
        } else if (this.state == 30) {
            // The aim offset is reapplied on every tick because update zeroes the shift at its
            // top.
            setAimOffset();
            if (this.level.ballHolder == this) {
                if (this.phase == 2) {
                    this.level.ballShadowOn = false;
                    this.level.ballHeight = this.level.game.height << 10;
                }
            }
            // Four frames, one every 8 ticks, take about 32 ticks. After setState(0) the pose and
            // aim offset are set again at once, because setState zeroed the shift.
            if ((this.tick & 7) == 0) {
                this.animFrame++;
                if (this.animFrame >= 4) {
                    this.animFrame = 0;
                    this.tick = 0;
                    setState(0);
                    computeFrame();
                    setAimOffset();
                    return;
                }
            }
        } else if (this.state == 33) {
            setAimOffset();
            // Advances on even ticks and ends after animLength (9) frames, about 18 ticks.
            if ((this.tick & 1) == 0) {
                this.animFrame++;
                if (this.animFrame >= this.animLength) {
                    this.animFrame = 0;
                    this.tick = 0;
                    setState(0);
                    computeFrame();
                    setAimOffset();
                    return;
                }
            }
        } else if (this.state == 9) {
            // Goalkeeper action 16 takes two steps per even tick along x (+x for home, -x for
            // away) and ends after 14 frames.
            if (this.action == 16) {
                // celebration
                if ((this.tick & 1) == 0) {
                    this.animFrame++;
                    if (this.team == this.level.homePlayers) {
                        this.direction = 3;
                    } else {
                        this.direction = 0;
                    }
                    move();
                    move();
                    if (this.animFrame > 13) { this.animFrame = 0; setState(0); return; }
                }
            } else if (this.action == 11) {
                // celebration run
                if ((this.tick & 1) == 0) {
                    this.animFrame++;
                    // Home actors run toward x 0 and away actors toward the right edge, at
                    // mid-height, with two moves per even tick. The run ends near the pitch edge
                    // (1/30 of the width, 1/70 of the height) or at frame animLength*10 (40 for 4
                    // frames). It then switches to action 12 while staying in state 9.
                    int runToX = this.level.mapWidth << 8;
                    int runToY = (this.level.mapHeight << 7);
                    if (this.team == this.level.homePlayers) runToX = 0;
                    this.direction = BoardView.directionOf(runToX - this.posX, runToY - this.posY);
                    if (oldDir != this.direction) {
                        this.direction = this.level.adjustDirection(this.direction, oldDir);
                    }
                    move();
                    int tmpDir = BoardView.directionOf(runToX - this.posX, runToY - this.posY);
                    if (tmpDir != this.direction) {
                        if (tmpDir == oldDir) this.direction = tmpDir;
                    }
                    move();
                    int boundsX = (this.level.mapWidth << 8);
                    int boundsY = (this.level.mapHeight << 8);
                    if (this.posX < (boundsX / 30) || this.posX > (boundsX - (boundsX / 30))
                        || this.posY < (boundsY / 70) || this.posY > (boundsY - (boundsY / 70))
                        || this.animFrame == (this.animLength * 10))
                    {
                        this.animFrame = 0;
                        this.action = 12;
                        this.animLength = 3;
                        return;
                    }
                }
            } else {
                // Other actions in state 9 advance every 4 ticks until frame animLength*20, 60 for
                // 3 frames, about 240 ticks.
                if ((this.tick & 3) == 0) {
                    this.animFrame++;
                    if (this.animFrame == (this.animLength * 20)) {
                        this.animFrame = 0;
                        setState(0);
                        return;
                    }
                }
            }
        } else if (this.state == 7) {
            // Every 3 ticks the frame climbs to 6; then retreating makes it count back below 0,
            // ending in idle after about 13 steps, some 39 ticks.
            if ((this.tick % 3) == 0) {
                if (this.retreating == false) {
                    this.animFrame++;
                    if (this.animFrame > 5) { this.retreating = true; }
                } else {
                    this.animFrame--;
                    if (this.animFrame < 0) {
                        this.animFrame = 0;
                        setState(0);
                        return;
                    }
                }
            }
        } else if (this.state == 17) {
            // dribble
            if (this.direction == 0) {
                // Sidestep: in the first two frames the actor steps toward the previous direction
                // of the ring set in setState, from frame 4 toward the next one, and straight
                // ahead in frames 2 and 3. Direction is restored right after that move.
                if (this.animFrame <= 1) this.direction = 2;
                if (this.animFrame >= 4) this.direction = 1;
            } else if (this.direction == 1) {
                if (this.animFrame <= 1) this.direction = 0;
                if (this.animFrame >= 4) this.direction = 6;
            } else if (this.direction == 6) {
                if (this.animFrame <= 1) this.direction = 1;
                if (this.animFrame >= 4) this.direction = 4;
            } else if (this.direction == 4) {
                if (this.animFrame <= 1) this.direction = 6;
                if (this.animFrame >= 4) this.direction = 3;
            } else if (this.direction == 3) {
                if (this.animFrame <= 1) this.direction = 4;
                if (this.animFrame >= 4) this.direction = 5;
            } else if (this.direction == 5) {
                if (this.animFrame <= 1) this.direction = 3;
                if (this.animFrame >= 4) this.direction = 7;
            } else if (this.direction == 7) {
                if (this.animFrame <= 1) this.direction = 5;
                if (this.animFrame >= 4) this.direction = 2;
            } else if (this.direction == 2) {
                if (this.animFrame <= 1) this.direction = 7;
                if (this.animFrame >= 4) this.direction = 0;
            }

            move();
            this.direction = oldDir;

            // (tick & 2) == 0 holds on two ticks out of four. On those ticks the actor moves again
            // along its own heading and the frame advances, so 6 frames take about 12 ticks. At
            // the end the saved ring direction is applied, the ball lands and the actor runs on in
            // state 1.
            if ((this.tick & 2) == 0) {
                move();
                this.animFrame++;
                if (this.animFrame >= this.animLength) {
                    this.direction = this.savedDirection;
                    this.animFrame = 0;
                    this.level.ballShadowOn = true;
                    this.level.ballHeight = 0;
                    setState(1);
                    computeFrame();
                    return;
                }
            }
            this.level.ballShadowOn = false;
            this.flagBit = 1;
            this.level.ballHeight = this.level.game.height << 10;
        } else if (this.state == 6) {
            // The turn advances on odd ticks and ends once the frame passes animLength (1), after
            // about 4 ticks. It then applies savedDirection and puts the ball back on the ground.
            if ((this.tick & 1) == 1) {
                this.animFrame++;
                if (this.animFrame > this.animLength) {
                    this.direction = this.savedDirection;
                    this.level.ballShadowOn = true;
                    this.level.ballHeight = 0;
                    setState(0);
                    return;
                }
            }
            this.flagBit = 1;
            this.level.ballShadowOn = false;
            this.level.ballHeight = this.level.game.height << 10;
        } else if (this.state == 4) {
            // Before release the actor aims at a pass target: the human team cycles it with
            // keyStar and key0 as in state 0, and the CPU re-rolls it every 8 ticks. Meanwhile the
            // frame flickers between 0 and 1. Once retreating is set, frames 2 and 3 play every 4
            // ticks and the actor returns to idle.
            if (this.retreating == false) {
                int refPlayer = this.level.passTargetIndex;
                if (this.team == this.level.humanTeam) {
                    if (this.level.game.keyStar) {
                        this.level.game.keyStar = false;
                        if (refPlayer == -1) {
                            refPlayer = 0;
                        } else {
                            refPlayer--;
                            if (refPlayer < 0) {
                                refPlayer = this.level.passTargetCount - 1;
                            }
                        }
                    }
                    if (this.level.game.key0) {
                        this.level.game.key0 = false;
                        if (refPlayer == -1) {
                            refPlayer = 0;
                        } else {
                            refPlayer++;
                            if (refPlayer >= this.level.passTargetCount) {
                                refPlayer = 0;
                            }
                        }
                    }
                } else {
                    if ((this.tick & 7) == 0) {
                        refPlayer = this.level.game.nextRandom(this.level.passTargetCount);
                    }
                }
                if (this.level.passTargetIndex != refPlayer && refPlayer != -1) {
                    if (this.level.game.nextRandom(300) < 100) {
                        this.level.passTargets[refPlayer].setState(7);
                    }
                }
                this.level.passTargetIndex = refPlayer;
                if (refPlayer != -1) {
                    cx = this.level.passTargets[refPlayer].posX - this.posX;
                    cy = this.level.passTargets[refPlayer].posY - this.posY;
                    this.direction = BoardView.directionOf(cx, cy);
                    if (oldDir != this.direction) {
                        this.direction = this.level.adjustDirection(this.direction, oldDir);
                    }
                }
                if ((this.tick & 7) == 0) {
                    if (this.level.game.nextRandom(256) < 128) {
                        this.animFrame = 0;
                    } else {
                        this.animFrame = 1;
                    }
                }
                this.flagBit = 1;
                this.level.ballHeight = this.level.game.height << 10;
            } else {
                // The first release tick jumps to frame 2 and sets tick to 1, so the 4-tick
                // cadence starts from there.
                if (this.animFrame < 2) {
                    this.animFrame = 2;
                    this.tick = 1;
                    this.flagBit = 1;
                } else {
                    if ((this.tick & 3) == 0) {
                        this.animFrame++;
                        if (this.animFrame >= 4) {
                            setState(0);
                        }
                    }
                }
            }
        } else if (this.state == 32) {
            // goalkeeper jump
            if (this.action == 22) {
                // Side dives move the keeper along y (6 is -y, 7 is +y) on two of every four
                // ticks, plus every even tick when lobbing, while the frame is at most animLength.
                this.direction = 6;
                if (this.animFrame < this.animLength + 1) {
                    if ((this.tick & 3) < 2) move();
                    if (this.lobbing && (this.tick & 1) == 0) move();
                }
            } else if (this.action == 20) {
                this.direction = 7;
                if (this.animFrame < this.animLength + 1) {
                    if ((this.tick & 3) < 2) move();
                    if (this.lobbing && (this.tick & 1) == 0) move();
                }
            }

            cx = this.level.ballX - this.posX;
            cy = this.level.ballY - this.posY;
            // Reach box relative to the keeper: x from 11 pixels toward -x to 22 toward +x, and y
            // ±22 pixels. Taking a held ball needs the tighter ±2816.
            if (cx >= -2816 && cy >= -5632 && cx <= 5632 && cy <= 5632) {
                if (this.animFrame < (this.animLength + 2)) {
                    if (this.stage == 0) {
                        if (this.level.ballHolder == null) {
                            this.level.startUnitMove(this, false);
                        } else if (this.level.ballHolder.team != this.team) {
                            if (cx >= -2816 && cy >= -2816 && cx <= 2816 && cy <= 2816) {
                                Actor prevHolder = this.level.ballHolder;
                                if (this.level.startUnitMove(this, false)) {
                                    prevHolder.setState(13);
                                    if (this.level.game.nextRandom(256) < 20) {
                                        for (int mate = 1; mate < this.level.unitCount; mate++) {
                                            if (mate != this.slotIndex) {
                                                int mateDist = this.level.distance(
                                                    (this.team[mate].posX - this.posX) >> 8,
                                                    (this.team[mate].posY - this.posY) >> 8);
                                                if (mateDist < this.level.game.height) {
                                                    this.team[mate].setState(7);
                                                }
                                            }
                                        }
                                        this.level.ballFree = false;
                                        this.level.bookedIndex = this.slotIndex;
                                        if (this.team == this.level.homePlayers) this.level.foulSide = 1;
                                        else this.level.foulSide = 2;
                                        this.level.bookedTeam = this.level.foulSide;
                                    }
                                }
                            }
                        }
                    } else if (this.stage == 1) {
                        // The deflection is tried once. Below ballHeight 17920 the ball's x
                        // velocity is reversed, both components are cut to a third (ballVX 3000
                        // becomes -1000), the ball becomes loose and the shot ends (shotSide 0).
                        // onEvent 22 or 23 is reported when an opponent touched the ball last.
                        this.stage = 2;
                        if (this.level.ballHeight < (5 * 3584)) {
                            this.level.shotSide = 0;
                            this.level.ballVX = -this.level.ballVX / 3;
                            this.level.ballVY = this.level.ballVY / 3;
                            this.level.ballBaseVX = -this.level.ballBaseVX / 3;
                            this.level.ballBaseVY = this.level.ballBaseVY / 3;
                            this.level.ballLoose = true;
                            if (this.team == this.level.homePlayers) {
                                if (this.level.lastToucher != null && this.level.lastToucher.team == this.level.awayPlayers) {
                                    this.level.game.onEvent(22, true);
                                }
                            } else {
                                if (this.level.lastToucher != null && this.level.lastToucher.team == this.level.homePlayers) {
                                    this.level.game.onEvent(23, true);
                                }
                            }
                            this.level.lastToucher = this;
                            this.level.penaltyPending = false;
                        }
                    }
                }
            }

            if (this.phase == 2) {
                this.level.ballShadowOn = false;
                this.level.ballHeight = this.level.game.height << 10;
            }

            // Without lobbing, the dive ends past animLength + 2 frames, with 10 more for side
            // dives: action 20 with 7 frames ends at frame 20, about 40 ticks. The keeper then
            // faces +x (home) or -x (away). The tick of -20, written after setState(0), delays the
            // next save check.
            if ((this.tick & 1) == 0) {
                this.animFrame++;
                if (this.lobbing == false) {
                    int nearLimit = this.animLength + 2;
                    if (this.action == 3) nearLimit += 6;
                    if (this.action == 4) nearLimit -= 2;
                    if (this.action == 20 || this.action == 22) nearLimit += 10;
                    if (this.animFrame > nearLimit) {
                        if (this.team == this.level.homePlayers) this.direction = 3;
                        else this.direction = 0;
                        setState(0);
                        this.tick = -20;
                    }
                } else {
                    // A lobbed dive ends as soon as the frame passes animLength: 8 frames, about
                    // 16 ticks, for a side dive.
                    if (this.animFrame > this.animLength) {
                        if (this.team == this.level.homePlayers) this.direction = 3;
                        else this.direction = 0;
                        setState(0);
                        this.tick = -20;
                    }
                }
            }
        } else if (this.state == 5 || this.state == 31) {
            // kick or throw
            if (this.controlMode == 1) {
                if (this.level.ballHolder == this) {
                    if (this.phase == 2) {
                        this.level.ballShadowOn = false;
                        this.level.ballHeight = this.level.game.height << 10;
                    }
                }
            }
            // The kick advances every tick and ends two frames after animLength: 5 ticks for a
            // field player, 6 for the goalkeeper.
            this.animFrame++;
            if (this.animFrame >= this.animLength + 2) {
                setState(0);
            }
        } else if (this.state == 2) {
            // chest control
            this.level.ballHeight = this.level.game.height << 10;
            this.flagBit = 1;
            // Three frames on even ticks take about 6 ticks; then the ball's draw offset and
            // height are reset for state 0.
            if ((this.tick & 1) == 0) {
                this.animFrame++;
                if (this.animFrame >= 3) {
                    this.level.ballDrawOffX = 0;
                    this.level.ballHeight = 0;
                    setState(0);
                }
            }
        } else if (this.state == 3) {
            // slide tackle
            int oldX = this.posX, oldY = this.posY;
            // oldX/oldY, taken just before, keep the pre-move position for the edge test and for
            // the ball push below.
            this.move();
            if ((this.tick & 1) == 0) {
                this.animFrame++;
                limit = 4;
                if (this.level.weatherMode == 3) limit += 2;
                // The slide ends after 4 frames (6 when weatherMode is 3) or as soon as it starts
                // outside the field; the player then gets up facing the direction given by
                // BoardView.reverseDirection.
                if (this.animFrame >= limit || oldX < 0 || oldY < 0
                    || oldX > (this.level.mapWidth << 8) || oldY > (this.level.mapHeight << 8))
                {
                    this.direction = BoardView.reverseDirection(this.direction);
                    setState(16);
                    return;
                }
                // Lines from the old to the new position are spawned on frames 2 to 4, and only
                // when shooting was chosen at the start.
                if (this.shooting && this.animFrame <= 4 && this.animFrame >= 2) {
                    this.level.spawnLines(this.posX, this.posY, oldX, oldY, this.animFrame);
                }
            }

            if (this.level.ballHolder != null && this.level.matchPhase == 3) {
                cx = this.level.ballX - this.posX;
                cy = this.level.ballY - this.posY;
                int maxRange = 5632;
                if (cx >= -maxRange && cy >= -maxRange && cx <= maxRange && cy <= maxRange) {
                    // Success needs nextRandom(400) below skill. The bound is 500 instead for the
                    // human team, or when the holder did not move last tick.
                    int chance = this.skill;
                    if (this.team == this.level.humanTeam || !this.level.ballHolder.wasMoving) {
                        chance = 500;
                    }
                    if (this.level.game.nextRandom(400) < chance) {
                        Actor prevHolder = this.level.ballHolder;
                        if (prevHolder != null) {
                            prevHolder.setState(13);
                            // tackleLen is 0 for rolls below 90, 1 below 170 and 2 otherwise. The
                            // ball is sent toward its position plus this tick's slide step, with
                            // 256 + nextRandom(256) and tackleLen as further setDestination
                            // arguments.
                            int tackleLen = 2;
                            int roll = this.level.game.nextRandom(256);
                            if (roll < 90) tackleLen = 0;
                            else if (roll < 170) tackleLen = 1;
                            int deltaX = this.posX - oldX;
                            int deltaY = this.posY - oldY;
                            int jitterX = this.level.game.nextRandom(256);
                            int jitterY = tackleLen;
                            this.level.setDestination(
                                this.level.ballX + deltaX,
                                this.level.ballY + deltaY,
                                256 + jitterX, jitterY, 0, false);
                            // A nextRandom(1000) below 800 makes the slider the last toucher.
                            if (this.level.game.nextRandom(1000) < 800) {
                                this.level.lastToucher = this;
                            }
                            this.direction = BoardView.reverseDirection(this.direction);
                            setState(16);

                            // As in the other tackles, a nextRandom(256) below 20 books a foul on
                            // this actor.
                            if (this.level.game.nextRandom(256) < 20) {
                                for (int mate = 1; mate < this.level.unitCount; mate++) {
                                    if (mate != this.slotIndex) {
                                        int mateDist = this.level.distance(
                                            (this.team[mate].posX - this.posX) >> 8,
                                            (this.team[mate].posY - this.posY) >> 8);
                                        if (mateDist < this.level.game.height) {
                                            this.team[mate].setState(7);
                                        }
                                    }
                                }
                                this.level.bookedIndex = this.slotIndex;
                                if (this.team == this.level.homePlayers) this.level.foulSide = 1;
                                else this.level.foulSide = 2;
                                this.level.bookedTeam = this.level.foulSide;
                            }
                        }
                    }
                }
            }
        }

        computeFrame();
    }

    /**
     * Builds frame from direction, state and animFrame. The direction is first remapped to a
     * sprite row (direction 0 uses row 2, direction 1 uses row 0). Each state then lays out its
     * strip by row, and finally the overlay bit is packed above the low 8 bits.
     */
    public final void computeFrame()
    {
        int row = this.direction;
        if (row == 0) row = 2;
        else if (row == 1) row = 0;
        else if (row == 2) row = 7;
        else if (row == 3) row = 4;
        else if (row == 4) row = 6;
        else if (row == 5) row = 3;
        else if (row == 6) row = 1;
        else if (row == 7) row = 5;

        if (this.state == 18 || this.state == 16 || this.state == 15 || this.state == 14 || this.state == 13) {
            // A row-major strip of animLength frames: direction 0 (row 2) in state 15 at frame 3
            // gives 3 + 7*2 = 17.
            this.frame = this.animFrame + this.animLength * row;
        } else if (this.state == 10 || this.state == 11 || this.state == 12) {
            // Also forces action 0, so draw uses the walk sequence.
            this.frame = 8 + row * 8 + this.animFrame;
            this.action = 0;
        } else if (this.state == 19 || this.state == 0 || this.state == 20 || this.state == 1) {
            // Walk and run share the row*8 layout, with walk frames 8 higher. A stationary actor
            // shows frame row, one of the first 8 frames of the walk sequence. Example: row 2 at
            // frame 3 gives 19 when running or 27 when walking.
            if (this.justMoved) {
                int isDribble = 0;
                if (this.level.ballHolder == this) {
                    // The holder runs only with the sprint latch (controlled team) or while
                    // chasing. Others run when speedFactor is 220 or more, and the goalkeeper
                    // always walks.
                    if (this.level.sprintLatch && this.level.humanTeam == this.team) {
                        isDribble = 1;
                    } else if (this.isEvading || this.isShadowing || this.isPursuing) {
                        isDribble = 1;
                    }
                } else {
                    if (this.speedFactor >= 220) isDribble = 1;
                }
                if (this.controlMode == 1) isDribble = 0;
                if (isDribble == 1) {
                    this.frame = row * 8 + this.animFrame;
                    this.action = 1;
                } else {
                    this.frame = 8 + row * 8 + this.animFrame;
                    this.action = 0;
                }
            } else {
                this.action = 0;
                this.frame = 0 + row;
            }
        } else if (this.state == 2) {
            this.frame = row * 3 + this.animFrame;
        } else if (this.state == 3) {
            int cappedFrame = this.animFrame;
            // Slides have 2 frames per row, so later frames hold the second.
            if (cappedFrame >= 2) cappedFrame = 1;
            this.frame = row * 2 + cappedFrame;
        } else if (this.state == 4) {
            int cappedFrame = this.animFrame;
            // State 4 has 3 frames per row, so later frames hold the third.
            if (cappedFrame >= 3) cappedFrame = 2;
            this.frame = row * 3 + cappedFrame;
        } else if (this.state == 33 || this.state == 32 || this.state == 5 || this.state == 31
                || this.state == 17 || this.state == 6 || this.state == 7 || this.state == 8)
        {
            int af = this.animFrame;
            // Clamps to the last frame of the strip. For the goalkeeper the frame is the clamped
            // index alone, without a row.
            if (af >= this.animLength) af = this.animLength - 1;
            if (this.controlMode == 1) {
                this.frame = af;
            } else {
                this.frame = row * this.animLength + af;
            }
        } else if (this.state == 9) {
            if (this.action == 16) {
                // Goalkeeper action 16 uses one strip clamped to its last frame; the other state-9
                // actions loop through their row.
                this.frame = this.animFrame;
                if (this.frame >= this.animLength) {
                    this.frame = this.animLength - 1;
                }
            } else {
                int loopFrame = this.animFrame % this.animLength;
                this.frame = row * this.animLength + loopFrame;
            }
        } else if (this.state == 30) {
            // Alternates frames 0 and 1.
            this.frame = this.animFrame & 1;
        }

        // draw reads these bits back as frame >> 8 and keeps only the low 8 bits as the frame
        // index.
        if (this.controlMode == 1) {
            this.frame |= this.phase << 8;
        } else {
            this.frame |= this.flagBit << 8;
        }
    }

    /**
     * Draws the actor at its projected position, or, with isBall, draws playerShadowImage there.
     * During replays, position, frame and action come from the level's history arrays for this
     * slot. For the human team it also draws the selection marker and, for a pass target off
     * screen, an edge arrow.
     */
    public final void draw(Graphics gfx, int offX, int offY, boolean isBall)
    {
        if (!this.active) return;

        // Subtraction binds tighter than the shift, so this is (posX - shiftX) >> 8: posX 25600
        // with shiftX 3584 gives pixel 86.
        int screenX = this.posX - this.shiftX >> 8;
        int screenY = this.posY - this.shiftY >> 8;
        int drawFrame = this.frame;
        int drawAction = this.action;

        if (this.level.replaying) {
            int replayIndex = this.level.replayIndex;
            if (this.team == this.level.homePlayers) {
                screenX = this.level.historyHomeX[this.slotIndex][replayIndex] >> 8;
                screenY = this.level.historyHomeY[this.slotIndex][replayIndex] >> 8;
                // History frames pack the frame index in the low 16 bits and the action above
                // them.
                drawFrame = this.level.historyHomeFrame[this.slotIndex][replayIndex] & 0xffff;
                drawAction = this.level.historyHomeFrame[this.slotIndex][replayIndex] >> 16;
            } else {
                screenX = this.level.historyAwayX[this.slotIndex][replayIndex] >> 8;
                screenY = this.level.historyAwayY[this.slotIndex][replayIndex] >> 8;
                drawFrame = this.level.historyAwayFrame[this.slotIndex][replayIndex] & 0xffff;
                drawAction = this.level.historyAwayFrame[this.slotIndex][replayIndex] >> 16;
            }
        }

        // Actors above this pixel row are not drawn: -94 with a tunnelImage, -752 without one.
        int visibleTop = -94;
        if (this.level.tunnelImage == null) visibleTop = -752;
        if (screenY < visibleTop) return;

        // projectToScreen leaves its result in focusX/focusY, which are read right after the call.
        this.level.projectToScreen(screenX, screenY, false);
        int screenPosX = this.level.focusX;
        int screenPosY = this.level.focusY;
        int renderX = screenPosX - offX;
        int renderY = screenPosY - offY;

        if (!this.level.replaying) {
            // Markers are drawn only for the human team, and not in the isBall pass. The holder
            // and a highlighted actor get the active marker, a pass target the idle one. The
            // marker sits 54 pixels above the foot point, using the MIDP anchor 20 (TOP | LEFT).
            if (this.highlighted || this.level.ballHolder == this || this.level.passTarget == this) {
                if (!isBall) {
                    if (this.team == this.level.humanTeam) {
                        Image marker;
                        if (this.level.ballHolder == this || this.highlighted) {
                            marker = this.level.activeMarkerImage;
                        } else {
                            marker = this.level.idleMarkerImage;
                        }
                        int markerW = marker.getWidth();
                        int markerH = renderY - 54;
                        int markerX = renderX - (markerW >> 1);
                        gfx.drawImage(marker, markerX, markerH, 20);

                        // The arrow image holds four quarter-height cells. Each edge case clips to
                        // one cell's height and offsets the image so a different cell shows: the
                        // first on the left, the second on the right, the fourth at the top and
                        // the third at the bottom.
                        if (this.level.passTarget == this) {
                            Image spot = this.level.offscreenArrowImage;
                            int spotHalfH = spot.getHeight() >> 2;
                            int spotCenterY = (this.level.game.height - (spot.getHeight() >> 2)) >> 1;
                            if (markerX < 0) {
                                gfx.setClip(2, spotCenterY, spot.getWidth(), spotHalfH);
                                gfx.drawImage(spot, 2, spotCenterY, 20);
                            } else if (markerX > (this.level.game.width - markerW)) {
                                int spotRightX = (this.level.game.width - 2) - spot.getWidth();
                                int spotRightY = (this.level.game.height - (spot.getHeight() >> 2)) >> 1;
                                gfx.setClip(spotRightX, spotRightY, spot.getWidth(), spotHalfH);
                                gfx.drawImage(spot, spotRightX, spotRightY - (spot.getHeight() >> 2), 20);
                            } else if (markerH < 0) {
                                int spotTopX = (this.level.game.width - spot.getWidth()) >> 1;
                                int spotTopY = 2;
                                gfx.setClip(spotTopX, spotTopY, spot.getWidth(), spotHalfH);
                                gfx.drawImage(spot, spotTopX, spotTopY - (spot.getHeight() >> 2) * 3, 20);
                            } else if (markerH > (this.level.game.height - markerW)) {
                                int spotBotX = (this.level.game.width - spot.getWidth()) >> 1;
                                int spotBotY = this.level.game.height - 2 - (spot.getHeight() >> 2);
                                gfx.setClip(spotBotX, spotBotY, spot.getWidth(), spotHalfH);
                                gfx.drawImage(spot, spotBotX, spotBotY - (spot.getHeight() >> 2) * 2, 20);
                            }
                            // The clip is restored to the full screen for later drawing.
                            gfx.setClip(0, 0, this.level.game.width, this.level.game.height);
                        }
                    }
                }
            }
        }

        // Culls with margins of 32 pixels on each side horizontally, 16 above and 48 below.
        if (renderX > -32 && renderY > -16 && renderX < this.level.game.width + 32 && renderY < this.level.game.height + 48) {
            if (isBall) {
                Image ballImg = this.level.playerShadowImage;
                gfx.drawImage(ballImg,
                    renderX - (ballImg.getWidth() >> 1),
                    renderY - (ballImg.getHeight() >> 1), 20);
            } else {
                // Splits the packed frame into the overlay bits above bit 8 and the sprite index
                // in the low 8 bits.
                int overlayBits = drawFrame >> 8;
                drawFrame = drawFrame & 0xff;
                AnimatedSprite spr;

                // The goalkeeper uses keeperSprite with one sequence per action: a GL_ sequence
                // for the home side and a GR_ one otherwise.
                if (this.controlMode == 1) {
                    spr = this.level.keeperSprite;
                    if (drawAction == 0) spr.loadSequence("G_WALK");
                    else if (drawAction == 16) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_RAD");
                        else spr.loadSequence("GR_RAD");
                    } else if (drawAction == 9) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_SAD");
                        else spr.loadSequence("GR_SAD");
                    } else if (drawAction == 17) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_GO");
                        else spr.loadSequence("GR_GO");
                    } else if (drawAction == 23) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_ROZG");
                        else spr.loadSequence("GR_ROZG");
                    } else if (drawAction == 5) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_WYKOP");
                        else spr.loadSequence("GR_WYKOP");
                    } else if (drawAction == 18) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_WYRZUT");
                        else spr.loadSequence("GR_WYRZUT");
                    } else if (drawAction == 19) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_JUMP");
                        else spr.loadSequence("GR_JUMP");
                    } else if (drawAction == 20) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_JUMPD");
                        else spr.loadSequence("GR_JUMPD");
                    } else if (drawAction == 21) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_JUMPF");
                        else spr.loadSequence("GR_JUMPF");
                    } else if (drawAction == 22) {
                        if (this.team == this.level.homePlayers) spr.loadSequence("GL_JUMPU");
                        else spr.loadSequence("GR_JUMPU");
                    }

                    // Ball layers show when phase 2 is packed into the frame.
                    if (overlayBits == 2) {
                        spr.setLayerVisible(this.level.ballLayerA, true);
                        spr.setLayerVisible(this.level.ballLayerB, true);
                    } else {
                        spr.setLayerVisible(this.level.ballLayerA, false);
                        spr.setLayerVisible(this.level.ballLayerB, false);
                    }
                } else {
                    // Field players use one sprite object per team, so the sequence and frame are
                    // set on every draw. Ball layers are switched from flagBit for actions 2, 4, 7
                    // and 13.
                    if (this.team == this.level.homePlayers) spr = this.level.homeSprite;
                    else spr = this.level.awaySprite;

                    if (drawAction == 0) { spr.loadSequence("P_WALK"); }
                    else if (drawAction == 1) { spr.loadSequence("P_RUN"); }
                    else if (drawAction == 2) {
                        spr.loadSequence("P_THORAX");
                        if (overlayBits == 1) {
                            spr.setLayerVisible(this.level.ballLayerA, true);
                            spr.setLayerVisible(this.level.ballLayerB, true);
                        } else {
                            spr.setLayerVisible(this.level.ballLayerA, false);
                            spr.setLayerVisible(this.level.ballLayerB, false);
                        }
                    } else if (drawAction == 3) { spr.loadSequence("P_WSLIZG"); }
                    else if (drawAction == 4) {
                        spr.loadSequence("P_AUT");
                        if (overlayBits == 1) {
                            spr.setLayerVisible(this.level.ballLayerA, true);
                            spr.setLayerVisible(this.level.ballLayerB, true);
                        } else {
                            spr.setLayerVisible(this.level.ballLayerA, false);
                            spr.setLayerVisible(this.level.ballLayerB, false);
                        }
                    } else if (drawAction == 5) { spr.loadSequence("P_KICK"); }
                    else if (drawAction == 7) {
                        spr.loadSequence("P_NAWP");
                        if (overlayBits == 1) {
                            spr.setLayerVisible(this.level.ballLayerA, true);
                            spr.setLayerVisible(this.level.ballLayerB, true);
                        } else {
                            spr.setLayerVisible(this.level.ballLayerA, false);
                            spr.setLayerVisible(this.level.ballLayerB, false);
                        }
                    } else if (drawAction == 8) { spr.loadSequence("P_NIEJA"); }
                    else if (drawAction == 9) { spr.loadSequence("P_SAD1"); }
                    else if (drawAction == 10) { spr.loadSequence("P_SAD2"); }
                    else if (drawAction == 11) { spr.loadSequence("P_RAD1"); }
                    else if (drawAction == 12) { spr.loadSequence("P_RAD2"); }
                    else if (drawAction == 13) {
                        spr.loadSequence("P_DRYB");
                        if (overlayBits == 1) {
                            spr.setLayerVisible(this.level.ballLayerA, true);
                            spr.setLayerVisible(this.level.ballLayerB, true);
                        } else {
                            spr.setLayerVisible(this.level.ballLayerA, false);
                            spr.setLayerVisible(this.level.ballLayerB, false);
                        }
                    } else if (drawAction == 14) { spr.loadSequence("P_GLOW"); }
                    else if (drawAction == 15) { spr.loadSequence("P_UPADEK"); }
                }

                // Frame indexes past the loaded sequence are clamped to its last frame.
                if (drawFrame >= spr.frameCount) drawFrame = spr.frameCount - 1;
                spr.frame = drawFrame;
                spr.frameTimer = 2;
                spr.nextFrame();
                // The sprite box is placed 32 pixels left of and 48 pixels above the projected
                // foot point.
                int drawX = renderX - 32;
                int drawY = renderY - 48;
                spr.paint(gfx, drawX, drawY);
            }
        }
    }
}
