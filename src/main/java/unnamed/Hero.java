package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled combatant whose health and energy live in playerData; draw also applies
 * pending stat changes each frame.
 */
public final class Hero extends Combatant {
    public Npc playerData;
    public int idleTime;
    public int incomingHitDamage;
    public int multiplier;
    public int spawnDelay;

    public Hero(ResourcePath resourcePath, Npc playerData) {
        super(resourcePath);

        this.playerData = playerData;
        this.linkedUnit = playerData;
        this.isControllable = true;
        this.animationCache = new int[7][];
        this.imageCache = new int[6][];
    }

    /**
     * Frozen or stunned heroes skip both drawing and every state update in this method.
     */
    public final void draw(Graphics g) {
        if (isFrozen || isStunned) {
            return;
        }

        int drawX = posX + GameScene.cameraX;
        int drawY = posY + GameScene.cameraY;

        // Heals are added to playerData.pendingDamage, which acts as current health here, capped
        // at maxHealthPoints.
        if (pendingHeal > 0) {
            playerData.pendingDamage += pendingHeal;
            pendingHeal = 0;
            if (playerData.pendingDamage > playerData.maxHealthPoints) {
                playerData.pendingDamage = playerData.maxHealthPoints;
            }
        }

        if (pendingDamage > 0) {
            playerData.recoveryFrames -= pendingDamage;
            pendingDamage = 0;
            if (playerData.recoveryFrames < 0) {
                playerData.recoveryFrames = 0;
            }
        }

        if (pendingDamage > 0) {
            playerData.recoveryFrames -= pendingDamage;
            pendingDamage = 0;
            if (playerData.recoveryFrames < 0) {
                playerData.recoveryFrames = 0;
            }
        }

        // Regen raises playerData.recoveryFrames, capped at playerData.maxEnergy.
        if (pendingRegen > 0) {
            playerData.recoveryFrames += pendingRegen;
            pendingRegen = 0;
            if (playerData.recoveryFrames > playerData.maxEnergy) {
                playerData.recoveryFrames = playerData.maxEnergy;
            }
        }

        if (incomingDamage != 0) {
            currentState = 6;
        }
        // The defeat flag uses health minus incomingDamage before any hit is applied this frame.
        if (playerData.pendingDamage - incomingDamage <= 0) {
            isDefeated = true;
        } else {
            isDefeated = false;
        }

        // A hit this frame only lowers health; the low-health and death checks below wait for a
        // frame with no hit.
        if (incomingHitDamage > 0) {
            playerData.pendingDamage -= incomingHitDamage;
            incomingHitDamage = 0;

            if (playerData.pendingDamage < 0) {
                playerData.pendingDamage = 0;
                recoveryFrames = 7;
            }
            if (playerData.recoveryFrames < 0) {
                playerData.recoveryFrames = 0;
            }
        } else {
            idleTime = 0;
            incomingHitDamage = 0;

            // At zero health the hero enters state 8, and its overlays and both caches are
            // cleared.
            if (playerData.pendingDamage <= 0) {
                setState(8);
                recoveryFrames = 7;
                statusShown = false;
                showBubble = false;
                xOffset = 0;
                zOffset = 0;
                yOffset = 0;
                for (int i = 0; i < imageCache.length; i++) {
                    imageCache[i] = null;
                }
                for (int i = 0; i < animationCache.length; i++) {
                    animationCache[i] = null;
                }
            }

            // At or below 20 percent of max health, an idle hero switches to a low-health pose,
            // chosen by attackType.
            if (playerData.pendingDamage <= GameScene.percentOf(playerData.maxHealthPoints, 20)) {
                if (currentState == 0) {
                    if (attackType == 2) {
                        setMode((byte) 0);
                        setState(18);
                    } else {
                        setMode((byte) 0);
                        setState(7);
                    }
                }
                isLowHealth = true;
            } else {
                if (currentState == 0) {
                    if (isRunning) {
                        setMode((byte) 0);
                        setState(5);
                    } else {
                        setMode((byte) 0);
                        setState(0);
                    }
                }
                isLowHealth = false;
            }
        }

        GraphicsUtil.drawImage(g, GameScene.shadowImage, drawX - (GameScene.shadowImage.getWidth() / 2), drawY - (GameScene.shadowImage.getHeight() / 2));

        // The clip is reset to a 240 by 320 screen only when the hero faces left.
        if (facingLeft) {
            g.setClip(0, 0, 240, 320);
        }
        draw(g, drawX, drawY);

        if (attackType == 0 || attackType == 1) {
            int adjust = 0;
            if (showBubble) {
                adjust = 30;
            }
            if (xOffset > 0) {
                GameScene.drawBurstBar(g, offsetX + (w(0) / 5), -adjust + offsetY - h(0) - 10 - ((yOffset > 0) ? 15 : 0));
            }
            if (yOffset > 0) {
                GameScene.drawChargeBar(g, offsetX + (w(0) / 5), -adjust + offsetY - h(0) - 10);
            }
            if (showBubble) {
                GameScene.drawBubble(g, offsetX + (w(0) / 4), offsetY - h(0) - 10);
            }
            if (statusShown) {
                GameScene.drawUnitOverlay(g, this);
            }
        }

        // update runs after drawing, so the checks below see the state it leaves.
        update();

        if (currentState == 0) {
            GameScene.drawUnitOverlay(g, this);
        }

        if (incomingDamage != 0) {
            currentState = 6;
        }
        // Once in state 8 the defeat flag stays as it was set earlier in this frame.
        if (currentState != 8) {
            if (playerData.pendingDamage - incomingDamage <= 0) {
                isDefeated = true;
            } else {
                isDefeated = false;
            }
        }
    }

    /**
     * Each state picks an animation sequence row: 1 for state 3, 2 for state 8 and 0 otherwise,
     * including states not listed.
     */
    public final void setState(int state) {
        currentState = state;

        switch (state) {
            case 0:
                if (!isRunning && !isLowHealth) {
                    attackWindow = 0;
                } else {
                    attackWindow = 0;
                }
                break;
            case 1:
                attackWindow = 0;
                break;
            case 2:
                attackWindow = 0;
                break;
            case 3:
                attackWindow = 1;
                break;
            case 4:
                attackWindow = 0;
                break;
            case 6:
                if (!isRunning) {
                    attackWindow = 0;
                } else {
                    attackWindow = 0;
                }
                break;
            case 7:
                attackWindow = 0;
                break;
            case 8:
                attackWindow = 2;
                break;
            case 9:
                attackWindow = 0;
                break;
            case 10:
                attackWindow = 0;
                break;
            case 11:
                attackWindow = 0;
                break;
            case 18:
                attackWindow = 0;
                break;
        }
        setSequence(attackWindow, getMode());
    }

    /**
     * World coordinates come from playerData's offsets plus this hero's own; Y reads zOffset and Z
     * reads yOffset.
     */
    public final int getX() {
        return playerData.xOffset + xOffset;
    }

    public final int getY() {
        return playerData.zOffset + yOffset;
    }

    public final int getZ() {
        return playerData.yOffset + zOffset;
    }
}
