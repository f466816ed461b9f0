/**
 * Key handling for a board menu screen; all state is static and shared across the screen.
 */
public final class BoardScreen {
    private static short minValue;
    private static short currentCell;
    private static short baseCost;
    private static short maxPos;

    private static short focusRow;
    private static short menuState;

    // Set when the decrease (actionX) or increase (actionY) key was handled this frame.
    private static byte actionX;
    private static byte actionY;

    private static short actionType2;
    private static byte activeFlag;
    private static byte changedFlag;
    private static byte inputLocked;

    private static short bonusValue;
    private static int bonusStep;
    private static int balance;
    private static int coinTotal;
    private static short percent;
    private static short maxPercent;

    private static byte autoFlag;
    private static short active;

    private static int[] baseValues;
    private static short reserve;
    private static short[] bonuses;
    private static short[] barWidths;
    private static short[] barWidthsDefault;
    private static short[] defaults;
    private static short[] levels;
    private static short[] indexes;
    private static short[] counts;
    private static byte[] cellFlags2;

    private static short buildSpeedZ;
    private static short boardOriginX;
    private static short boardOriginY;
    private static short costScale;
    private static short multiplier;

    private static int counter;
    private static byte messageShown = 0;
    private static short delay;

    private static byte needsRedraw2;

    private static byte altMode;


    /**
     * Applies the decrease (key bit 4) and increase (key bit 8) input to the value on the focused row
     * of the current menu.
     */
    private static void tick() {
        // While a message is shown the whole tick is skipped, including the delay countdown below.
        if (messageShown == 1) {
            return;
        }

        // The delay counts down once per tick and requests a redraw exactly when it reaches zero.
        if (delay > 0) {
            delay--;
            if (delay <= 0) {
                needsRedraw2 = 0;
                GameState.refreshRequested = true;
                changedFlag = 1;
            }
        }

        // Rows at or past maxPos take no input, though the delay above has already been counted.
        if (focusRow >= maxPos) {
            return;
        }

        switch (menuState) {
            case 0:
                // Each branch returns, so if both keys are held only the decrease is handled this
                // tick.
                if ((KeyMap.pressedKeys & 4) != 0) {
                    actionX = 1;
                    switch (focusRow) {
                        case 1:
                            // Moves one unit from the focused cell to the cell at indexes[0]; the
                            // source stays at or above minValue and the target at or below 999.
                            if (levels[currentCell] > minValue) {
                                if (levels[indexes[0]] < 999) {
                                    levels[currentCell]--;
                                    levels[indexes[0]]++;
                                }
                            }
                    }
                    return;
                }

                if ((KeyMap.pressedKeys & 8) != 0) {
                    actionY = 1;
                    switch (focusRow) {
                        case 1:
                            if (levels[indexes[0]] > minValue) {
                                if (levels[currentCell] < 999) {
                                    // Past baseCost a cell can only grow when bit 2 of its
                                    // cellFlags2 entry is set. The move keeps the sum of the two
                                    // levels unchanged.
                                    if ((cellFlags2[currentCell] & 2) != 0 || levels[currentCell] < baseCost) {
                                        levels[currentCell]++;
                                        levels[indexes[0]]--;
                                    } else {
                                        return;
                                    }
                                }
                            }
                            // Set on any handled increase of row 1, including when the min or 999
                            // checks moved nothing; only the baseCost refusal returns before it.
                            activeFlag = 1;
                    }
                    return;
                }
                return;

            case 1:
                if ((KeyMap.pressedKeys & 4) != 0) {
                    actionX = 1;
                    switch (focusRow) {
                        case 1:
                            // counts[0] records units bought in this menu, so a decrease can only
                            // undo a purchase and refunds costScale to baseValues[0]. With
                            // costScale 50 and 200 on hand, one purchase leaves 150 and one undo
                            // restores 200.
                            if (counts[0] == 0) return;
                            levels[currentCell]--;
                            counts[0]--;
                            // A level already at 0 is held there and no refund is paid.
                            if (levels[currentCell] < 0) {
                                levels[currentCell] = 0;
                                return;
                            }
                            baseValues[0] += costScale;
                            return;
                        case 2:
                            if (counts[1] == 0) return;
                            reserve--;
                            counts[1]--;
                            if (reserve < 0) {
                                reserve = 0;
                                return;
                            }
                            baseValues[0] += multiplier;
                            return;
                    }
                    return;
                }

                if ((KeyMap.pressedKeys & 8) != 0) {
                    // With nothing left in baseValues[0] the increase is ignored and actionY stays
                    // unset.
                    if (baseValues[0] <= 0) return;
                    actionY = 1;
                    switch (focusRow) {
                        case 1:
                            // A purchase needs a full costScale on hand and obeys the same
                            // baseCost limit as menu 0.
                            if (baseValues[0] >= costScale && levels[currentCell] < 999) {
                                if ((cellFlags2[currentCell] & 2) != 0 || levels[currentCell] < baseCost) {
                                    counts[0]++;
                                    levels[currentCell]++;
                                    if (levels[currentCell] < 0) {
                                        levels[currentCell] = 0;
                                        return;
                                    }
                                    baseValues[0] -= costScale;
                                    return;
                                }
                                return;
                            }
                            return;
                        case 2:
                            // Each reserve unit costs multiplier and reserve is capped at 999;
                            // counts[1] lets a later decrease refund it.
                            if (baseValues[0] >= multiplier && reserve < 999) {
                                counts[1]++;
                                reserve++;
                                if (reserve < 0) {
                                    reserve = 0;
                                    return;
                                }
                                baseValues[0] -= multiplier;
                                return;
                            }
                            return;
                    }
                    return;
                }
                return;

            case 3:
            case 4:
                tradeItems();
                return;

            case 6:
                return;

            case 7:
                // While inputLocked is 1, menu 7 ignores both keys.
                if (inputLocked == 1) return;

                // Share of coinTotal at the current percent, truncated; coinTotal 250 at 30
                // percent gives 75.
                int i5 = (coinTotal * percent / 100);
                if ((KeyMap.pressedKeys & 4) != 0) {
                    switch (focusRow) {
                        case 1:
                            actionX = 1;
                            if (percent <= 0) return;

                            switch (actionType2) {
                                // For type 4 the balance follows the share: with autoFlag 1 it is
                                // coinTotal plus the share, otherwise coinTotal minus it. Going
                                // from 30 to 29 percent of 250 drops the share from 75 to 72, so
                                // balance falls by 3 with autoFlag 1 or becomes 178 otherwise.
                                case 4:
                                    percent--;
                                    int i6 = (coinTotal * percent / 100);
                                    if (autoFlag == 1) {
                                        balance -= (i5 - i6);
                                    } else {
                                        balance = coinTotal - i6;
                                    }
                                    return;
                                case 2:
                                case 3:
                                    // Types 2 and 3 never lower percent below maxPercent, and each
                                    // step moves balance by a whole coinTotal.
                                    if (percent <= maxPercent) return;
                                    percent--;
                                    balance -= coinTotal;
                                    return;
                                default:
                                    return;
                            }

                    }
                    return;
                }

                if ((KeyMap.pressedKeys & 8) != 0) {
                    switch (focusRow) {
                        case 1:
                            actionY = 1;
                            // percent stays within 100 on increase.
                            if (percent >= 100) return;

                            switch (actionType2) {
                                case 4:
                                    i5 = (coinTotal * percent / 100);
                                    if (autoFlag == 1) {
                                        // With autoFlag 1 the increase needs baseValues[0] to
                                        // cover coinTotal plus the current share.
                                        if (baseValues[0] < coinTotal + i5) return;
                                        percent++;
                                        if (coinTotal + i5 < baseValues[0] || coinTotal + i5 < 99999) {
                                            balance = coinTotal + i5;
                                        } else {
                                            percent--;
                                            return;
                                        }
                                    } else {
                                        percent++;
                                        balance = coinTotal - i5;
                                    }
                                    return;
                                case 2:
                                case 3:
                                    // The step is applied first and rolled back if balance would
                                    // exceed baseValues[0] or 99999, so a refused step leaves
                                    // percent and balance unchanged.
                                    if (baseValues[0] < balance) return;
                                    percent++;
                                    balance += coinTotal;
                                    if (baseValues[0] < balance || balance > 99999) {
                                        balance -= coinTotal;
                                        percent--;
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }

                    }
                    return;
                }
                return;

            case 8:
                shiftUnits();
                return;
        }


    }


    // Moves units between the reserve and the bonus value.
    private static void shiftUnits() {
        // Reflects bonusValue before this tick's change, so after a move the flag catches up on
        // the next tick.
        activeFlag = (bonusValue == 0 ? (byte) 0 : (byte) 1);
        if ((KeyMap.pressedKeys & 4) != 0) {
            actionX = 1;
            switch (focusRow) {
                case 0:
                    // Units only move between bonusValue and reserve, so their sum is kept and
                    // neither goes below zero here.
                    if (bonusValue <= 0) return;
                    bonusValue--;
                    reserve++;
                    return;

            }
            return;
        }

        if ((KeyMap.pressedKeys & 8) != 0) {
            actionY = 1;
            switch (focusRow) {
                case 0:
                    if (reserve <= 0) return;
                    bonusValue++;
                    reserve--;
                    return;
            }
        }
    }

    // Adjusts item counts and the running total for menu states 3 and 4.
    private static void tradeItems() {
        // This local multiplier shadows the static field of the same name, so every price in this
        // method is scaled by 1, not by the reserve cost used in tick.
        int multiplier = 1;
        // Divisor for every price below: 1 for menu 3 and 2 for menu 4 when altMode is 0, swapped
        // when altMode is nonzero. Integer division truncates, so a width of 75 with n8 = 2 moves
        // bonusStep by 37.
        int n8 = (menuState == 4 ? (altMode != 0 ? 1 : 2) : (altMode == 0 ? 1 : 2));

        if ((KeyMap.pressedKeys & 4) != 0) {
            actionX = 1;
            switch (focusRow) {
                case 1:
                    // Row-to-slot mapping: with active == 1, rows 1 to 3 use slots 0 to 2;
                    // otherwise they use slots 2 to 4. Rows 4 and 5 use slots 3 and 4 in both
                    // cases.
                    if (active != 1) {
                        if (bonuses[2] <= 0) return;
                        // With autoFlag 1 a decrease only undoes earlier increases on this slot,
                        // refunding the barWidths price. With autoFlag 0 it adds the
                        // barWidthsDefault price to bonusStep and raises the count. Either way the
                        // slot's bonus drops by one.
                        if (autoFlag == 1) {
                            if (counts[2] == 0) return;
                            bonusStep -= (barWidths[2] * multiplier / n8);
                            counts[2]--;
                            bonuses[2]--;
                            return;
                        }
                        // The 99999 ceiling is tested before adding, so bonusStep never passes it
                        // through this path.
                        if (bonusStep + barWidthsDefault[2] * multiplier / n8 > 99999) return;
                        bonusStep += barWidthsDefault[2] * multiplier / n8;
                        counts[2]++;
                        bonuses[2]--;
                        return;
                    }

                    if (bonuses[0] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[0] == 0) return;
                        bonusStep -= (barWidths[0] * multiplier / n8);
                        counts[0]--;
                        bonuses[0]--;
                        return;
                    }
                    if (bonusStep + barWidthsDefault[0] * multiplier / n8 > 99999) return;
                    bonusStep += barWidthsDefault[0] * multiplier / n8;
                    counts[0]++;
                    bonuses[0]--;
                    return;

                case 2:
                    if (active != 1) {
                        if (bonuses[3] <= 0) return;
                        if (autoFlag == 1) {
                            if (counts[3] == 0) return;
                            bonusStep -= (barWidths[3] * multiplier / n8);
                            counts[3]--;
                            bonuses[3]--;
                            return;
                        }
                        if (bonusStep + barWidthsDefault[3] * multiplier / n8 > 99999) return;
                        bonusStep += barWidthsDefault[3] * multiplier / n8;
                        counts[3]++;
                        bonuses[3]--;
                        return;
                    }

                    if (bonuses[1] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[1] == 0) return;
                        bonusStep -= (barWidths[1] * multiplier / n8);
                        counts[1]--;
                        bonuses[1]--;
                        return;
                    }
                    if (bonusStep + barWidthsDefault[1] * multiplier / n8 > 99999) return;
                    bonusStep += barWidthsDefault[1] * multiplier / n8;
                    counts[1]++;
                    bonuses[1]--;
                    return;

                case 3:
                    if (active != 1) {
                        if (bonuses[4] <= 0) return;
                        if (autoFlag == 1) {
                            if (counts[4] == 0) return;
                            bonusStep -= (barWidths[4] * multiplier / n8);
                            counts[4]--;
                            bonuses[4]--;
                            return;
                        }
                        if (bonusStep + barWidthsDefault[4] * multiplier / n8 <= 99999) {
                            bonusStep += barWidthsDefault[4] * multiplier / n8;
                            counts[4]++;
                            bonuses[4]--;
                        }
                        return;
                    }

                    if (bonuses[2] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[2] == 0) return;
                        bonusStep -= (barWidths[2] * multiplier / n8);
                        counts[2]--;
                        bonuses[2]--;
                        return;
                    }
                    if (bonusStep + barWidthsDefault[2] * multiplier / n8 > 99999) return;
                    bonusStep += barWidthsDefault[2] * multiplier / n8;
                    counts[2]++;
                    bonuses[2]--;
                    return;

                case 4:
                    if (bonuses[3] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[3] == 0) return;
                        bonusStep -= (barWidths[3] * multiplier / n8);
                        counts[3]--;
                        bonuses[3]--;
                        return;
                    }
                    if (bonusStep + barWidthsDefault[3] * multiplier / n8 > 99999) return;
                    bonusStep += barWidthsDefault[3] * multiplier / n8;
                    counts[3]++;
                    bonuses[3]--;
                    return;

                case 5:
                    if (bonuses[4] <= 0) return;
                    if (autoFlag == 1) {
                        if (counts[4] == 0) return;
                        bonusStep -= (barWidths[4] * multiplier / n8);
                        counts[4]--;
                        bonuses[4]--;
                        return;
                    }
                    if (bonusStep + barWidthsDefault[4] * multiplier / n8 > 99999) return;
                    bonusStep += barWidthsDefault[4] * multiplier / n8;
                    counts[4]++;
                    bonuses[4]--;
                    return;
            }
            return;
        }

        if ((KeyMap.pressedKeys & 8) != 0) {
            actionY = 1;
            switch (focusRow) {
                case 1:
                    if (active != 1) {
                        // The first increase on a slot whose count is zero restores all five
                        // bonuses from defaults and clears every count and bonusStep, so pending
                        // trades on other slots are dropped, not kept.
                        if (autoFlag == 1 && counts[2] == 0) {
                            for (short n9 = 0; n9 < 5; n9++) {
                                bonusStep = 0;
                                counts[n9] = 0;
                                bonuses[n9] = defaults[n9];
                            }
                        }
                        // When autoFlag is nonzero the increase needs baseValues[0], minus what
                        // bonusStep already commits, to cover the price, and the bonus stays at
                        // most 999.
                        if ((baseValues[0] - bonusStep < barWidths[2] * multiplier / n8 || bonuses[2] >= 999) && autoFlag != 0)
                            return;

						// With autoFlag 0 an increase only reverses an earlier decrease, so it
						// needs a nonzero count and subtracts the same default price that was
						// added.
						if (autoFlag == 0 && counts[2] == 0) return;
                        if (autoFlag == 1) {
                            if (bonusStep + barWidths[2] * multiplier / n8 > 99999) return;
                            bonusStep += barWidths[2] * multiplier / n8;
                            counts[2]++;
                            bonuses[2]++;
                            return;
                        }
                        bonusStep -= (barWidthsDefault[2] * multiplier / n8);
                        counts[2]--;
                        bonuses[2]++;
                        return;
                    }
                    if (autoFlag == 1 && counts[0] == 0) {
                        for (short n10 = 0; n10 < 5; n10++) {
                            bonusStep = 0;
                            counts[n10] = 0;
                            bonuses[n10] = defaults[n10];
                        }
                    }
                    if (autoFlag != 0 && (autoFlag != 1 || baseValues[0] - bonusStep < barWidths[0] * multiplier / n8 || bonuses[0] >= 999))
                        return;

                    if (autoFlag == 0 && counts[0] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + barWidths[0] * multiplier / n8 > 99999) return;
                        counts[0]++;
                        bonusStep += barWidths[0] * multiplier / n8;
                        bonuses[0]++;
                        return;
                    }
                    counts[0]--;
                    bonusStep -= barWidthsDefault[0] * multiplier / n8;
                    bonuses[0]++;
                    return;

                case 2:
                    if (active != 1) {
                        if (autoFlag == 1 && counts[3] == 0) {
                            for (short n11 = 0; n11 < 5; n11++) {
                                bonusStep = 0;
                                counts[n11] = 0;
                                bonuses[n11] = defaults[n11];
                            }
                        }
                        if ((baseValues[0] - bonusStep < barWidths[3] * multiplier / n8 || bonuses[3] >= 999) && autoFlag != 0)
                            return;

						if (autoFlag == 0 && counts[3] == 0) return;
                        if (autoFlag == 1) {
                            if (bonusStep + barWidths[3] * multiplier / n8 > 99999) return;
                            counts[3]++;
                            bonusStep += barWidths[3] * multiplier / n8;
                            bonuses[3]++;
                            return;
                        }
                        counts[3]--;
                        bonusStep -= barWidthsDefault[3] * multiplier / n8;
                        bonuses[3]++;
                        return;
                    }
                    if (autoFlag == 1 && counts[1] == 0) {
                        for (short n12 = 0; n12 < 5; n12++) {
                            bonusStep = 0;
                            counts[n12] = 0;
                            bonuses[n12] = defaults[n12];
                        }
                    }
                    if ((baseValues[0] - bonusStep < barWidths[1] * multiplier / n8 || bonuses[1] >= 999) && autoFlag != 0)
                        return;

                    if (autoFlag == 0 && counts[1] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + barWidths[1] * multiplier / n8 > 99999) return;
                        bonusStep += barWidths[1] * multiplier / n8;
                        counts[1]++;
                        bonuses[1]++;
                        return;
                    }
                    bonusStep -= (barWidthsDefault[1] * multiplier / n8);
                    counts[1]--;
                    bonuses[1]++;
                    return;

                case 3:
                    if (active != 1) {
                        if (autoFlag == 1 && counts[4] == 0) {
                            for (short n13 = 0; n13 < 5; n13++) {
                                bonusStep = 0;
                                counts[n13] = 0;
                                bonuses[n13] = defaults[n13];
                            }
                        }
                        if ((baseValues[0] - bonusStep < barWidths[4] * multiplier / n8 || bonuses[4] >= 999) && autoFlag != 0)
                            return;

						if (autoFlag == 0 && counts[4] == 0) return;
                        if (autoFlag == 1) {
                            if (bonusStep + barWidths[4] * multiplier / n8 > 99999) return;
                            bonusStep += barWidths[4] * multiplier / n8;
                            counts[4]++;
                            bonuses[4]++;
                            return;
                        }
                        bonusStep -= barWidthsDefault[4] * multiplier / n8;
                        counts[4]--;
                        bonuses[4]++;
                        return;
                    }
                    if (autoFlag == 1 && counts[2] == 0) {
                        for (short n14 = 0; n14 < 5; n14++) {
                            bonusStep = 0;
                            counts[n14] = 0;
                            bonuses[n14] = defaults[n14];
                        }
                    }
                    if ((baseValues[0] - bonusStep < barWidths[2] * multiplier / n8 || bonuses[2] >= 999) && autoFlag != 0)
                        return;

					if (autoFlag == 0 && counts[2] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + barWidths[2] * multiplier / n8 > 99999) return;
                        bonusStep += barWidths[2] * multiplier / n8;
                        counts[2]++;
                        bonuses[2]++;
                        return;
                    }
                    bonusStep -= barWidthsDefault[2] * multiplier / n8;
                    counts[2]--;
                    bonuses[2]++;
					return;

                case 4:
                    if (autoFlag == 1 && counts[3] == 0) {
                        for (short n15 = 0; n15 < 5; n15++) {
                            bonusStep = 0;
                            counts[n15] = 0;
                            bonuses[n15] = defaults[n15];
                        }
                    }
                    if ((baseValues[0] - bonusStep < barWidths[3] * multiplier / n8 || bonuses[3] >= 999) && autoFlag != 0)
                        return;

                    if (autoFlag == 0 && counts[3] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + barWidths[3] * multiplier / n8 > 99999) return;
                        bonusStep += barWidths[3] * multiplier / n8;
                        counts[3]++;
                        bonuses[3]++;
                        return;
                    }
                    bonusStep -= (barWidthsDefault[3] * multiplier / n8);
                    counts[3]--;
                    bonuses[3]++;
                    return;

                case 5:
                    if (autoFlag == 1 && counts[4] == 0) {
                        for (short n16 = 0; n16 < 5; n16++) {
                            bonusStep = 0;
                            counts[n16] = 0;
                            bonuses[n16] = defaults[n16];
                        }
                    }
                    if ((baseValues[0] - bonusStep < barWidths[4] * multiplier / n8 || bonuses[4] >= 999) && autoFlag != 0)
                        return;

					if (autoFlag == 0 && counts[4] == 0) return;
                    if (autoFlag == 1) {
                        if (bonusStep + barWidths[4] * multiplier / n8 > 99999) return;
                        bonusStep += barWidths[4] * multiplier / n8;
                        counts[4]++;
                        bonuses[4]++;
                        return;
                    }
                    bonusStep -= barWidthsDefault[4] * multiplier / n8;
                    counts[4]--;
                    bonuses[4]++;
			}
		}
	}
}
