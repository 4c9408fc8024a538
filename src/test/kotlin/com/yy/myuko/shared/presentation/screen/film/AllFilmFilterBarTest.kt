/*
 * Checks, without any view model, how AllFilmState derives its filter bar rows and billing options
 * from its sort, billing and dimension settings.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.yy.myuko.shared.domain.category.model.FilterDimension
import org.junit.Assert.assertEquals
import org.junit.Test

class AllFilmFilterBarTest {
    /**
     * Dimensions with sort orders 0 and 1, placed against the sort row in the second test.
     */
    private val area = FilterDimension(id = "area", name = "地区", code = "area", sortOrder = 0)
    private val sub = FilterDimension(id = "sub", name = "类型", code = "sub", sortOrder = 1)

    @Test
    fun billingRowFollowsTheBillingConfig() {
        val base = AllFilmState(sortConfig = SortConfig.ErrorFallback, dimensions = listOf(area))
        // Unavailable hides the billing row; a missing billing dimension shows the four defaults.
        assertEquals(
            listOf(FilterBarRow.Sort, FilterBarRow.Dimension(area)),
            base.copy(billingConfig = BillingConfig.Unavailable).filterBarRows(),
        )
        // AbsentFallback gives four default options, with "vip" at index 2.
        val absent = base.copy(billingConfig = BillingConfig.AbsentFallback, selectedBilling = "vip")
        assertEquals(4, absent.billingOptions().size)
        assertEquals(2, absent.billingSelectionIndex())
        assertEquals("vip", absent.selectedBilling())
        // The "all" option is reported as an empty selection.
        assertEquals("", absent.copy(selectedBilling = "all").selectedBilling())
    }

    @Test
    fun serverOrderPlacesSortAndBillingAmongTheDimensions() {
        // Sort row order 2 puts Sort after area at 0 and sub at 1, while Billing, which this state
        // gives no order, comes first.
        val state = AllFilmState(
            sortConfig = SortConfig.ErrorFallback,
            billingConfig = BillingConfig.AbsentFallback,
            sortRowOrder = 2,
            subChannelDimension = sub,
            dimensions = listOf(area),
        )
        assertEquals(
            listOf(FilterBarRow.Billing, FilterBarRow.Dimension(area), FilterBarRow.SubChannel(sub), FilterBarRow.Sort),
            state.filterBarRows(),
        )
    }
}
