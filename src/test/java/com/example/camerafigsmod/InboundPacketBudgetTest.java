/*
 * Checks that InboundPacketBudget caps work begun but not completed, however much time passes, and
 * refuses everything after close.
 */
package com.example.camerafigsmod;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InboundPacketBudgetTest {

    private static final long SECOND = 1_000_000_000L;
    private final InboundPacketBudget budget = new InboundPacketBudget();

    @Test
    void pendingWorkIsBoundedUntilComplete() {
        assertTrue(budget.tryBegin(true, 1000, 0));
        assertTrue(budget.tryBegin(true, 1000, 0));
        assertTrue(budget.tryBegin(false, 0, 0));
        assertTrue(budget.tryBegin(false, 0, 0));
        // After four unfinished begins, a fifth is refused even a second later; one complete makes
        // room for it.
        assertFalse(budget.tryBegin(true, 1000, SECOND));
        budget.complete();
        assertTrue(budget.tryBegin(true, 1000, SECOND));
    }

    @Test
    void closeRefusesNewWork() {
        budget.close();
        assertFalse(budget.tryBegin(true, 1000, 0));
    }
}
