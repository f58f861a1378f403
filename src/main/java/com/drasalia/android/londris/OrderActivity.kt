package com.drasalia.android.londris

import android.os.Bundle
import com.drasalia.android.londris.fragments.CheckoutFragment
import com.drasalia.android.londris.fragments.ListStepFragment
import com.drasalia.android.londris.fragments.SelectAddonAmountFragment
import com.drasalia.android.londris.fragments.SelectAddonFragment
import com.drasalia.android.londris.listeners.AddonSelectListener
import com.drasalia.android.londris.models.Addon
import com.drasalia.android.londris.models.BookingHours
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.models.Program
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import java.time.LocalDate

/**
 * An order, step by step: a machine (of a type, or one the user booked), its program, detergent,
 * then checkout. With a booking extra it books a washer instead: basic on a tap, extended for a
 * date and hour.
 */
class OrderActivity : BaseDrawerActivity(), AddonSelectListener, ListStepFragment.Host {

    private val webService get() = mainApplication.webService
    private var machines: List<Machine> = emptyList()
    private var programs: List<Program> = emptyList()
    private var dates: List<String> = emptyList()
    private var hours: List<BookingHours> = emptyList()
    private var machine: Machine? = null
    private var date = ""
    private val booking: String? get() = intent.getStringExtra(EXTRA_KEY_BOOKING)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        // A new order pays for itself: no washcoin top-up is under way.
        mainApplication.isWalletTopUp = false
        mainApplication.isCartOrder = false
        val orderType = intent.getSerializableExtra(HomeActivity.EXTRAS_KEY_ORDER_TYPE) as OrderType?
        when {
            intent.getBooleanExtra(EXTRA_KEY_CHECKOUT, false) -> showCheckout(false)
            booking != null -> requestMachines(OrderType.WASHER)
            orderType == OrderType.ADDON -> showFragment(SelectAddonFragment(""), false)
            orderType == OrderType.BUY_BOOKED_MACHINE -> requestBookedMachines()
            else -> requestMachines(orderType ?: OrderType.WASHER)
        }
    }

    private fun requestMachines(type: OrderType) {
        call({ webService.getMachines(type, it) }) { response ->
            showMachines(ResponseParser.parseOrderItems(response), if (booking == null) "select_machine" else "book_washer")
        }
    }

    private fun requestBookedMachines() {
        val locationId = mainApplication.sessionPreferences.locationID ?: 0
        call({ webService.getUserBookingsForLocation(locationId, it) }) { response ->
            val bookings = ResponseParser.parseBookingItems(response)
            showMachines(bookings.simple + bookings.extended, "select_booking")
        }
    }

    private fun showMachines(items: List<Machine>, titleKey: String) {
        machines = items
        val title = if (items.isEmpty()) translations["no_machines"] else translations[titleKey]
        showStep(STEP_MACHINE, title, items.map { listOf(it.name, it.size, it.statusName, it.extraReservationTime).filter(String::isNotEmpty).joinToString(" · ") }, false)
    }

    private fun showStep(step: String, title: String?, items: List<String>, addToBackStack: Boolean = true) {
        setToolbarTitle(title)
        showFragment(ListStepFragment.newInstance(step, title, items), addToBackStack)
    }

    override fun onListItemPicked(step: String, position: Int) {
        when (step) {
            STEP_MACHINE -> onMachinePicked(machines[position])
            STEP_PROGRAM -> onProgramPicked(programs[position])
            STEP_DATE -> onDatePicked(dates[position])
            STEP_HOUR -> onHourPicked(hours[position])
        }
    }

    private fun onMachinePicked(picked: Machine) {
        machine = picked
        when (booking) {
            BOOKING_BASIC -> call({ webService.bookMachine(picked.id, it) }) { onBooked(it) }
            BOOKING_EXTENDED -> {
                dates = (0L until BOOKING_DAYS).map { LocalDate.now().plusDays(it).toString() }
                showStep(STEP_DATE, translations["select_date"], dates)
            }
            else -> call({ webService.postSelectedMachine(picked.id, it) }) { response ->
                if (ResponseParser.parseSuccess(response)) requestPrograms(picked) else ToastHelper.show(this, ResponseParser.parseErrors(response))
            }
        }
    }

    private fun requestPrograms(picked: Machine) {
        call({ webService.getPrograms(picked.id, it) }) { response ->
            programs = ResponseParser.parsePrograms(response)
            val currency = getString(R.string.currency_symbol)
            showStep(STEP_PROGRAM, translations["select_program"], programs.map { "${it.name} · ${it.price} $currency" })
        }
    }

    private fun onProgramPicked(program: Program) {
        val picked = machine ?: return
        call({ webService.postSelectedProgram(picked.id, program.id, it) }) { response ->
            if (ResponseParser.parseSuccess(response)) showFragment(SelectAddonFragment(picked.name)) else ToastHelper.show(this, ResponseParser.parseErrors(response))
        }
    }

    private fun onDatePicked(picked: String) {
        date = picked
        val washer = machine ?: return
        call({ webService.getBookingHoursWithUserSpecifiedDetails(setOf(washer.id), picked, it) }) { response ->
            hours = ResponseParser.parseBookingHoursItems(response)
            showStep(STEP_HOUR, translations["select_hour"], hours.map { if (it.isAvailable) it.reservationTime else "${it.reservationTime} ✕" })
        }
    }

    private fun onHourPicked(hour: BookingHours) {
        val washer = machine ?: return
        if (!hour.isAvailable) {
            ToastHelper.show(this, translations["booking_failed"])
            return
        }
        call({ webService.makeExtendedBooking(washer.id, date, hour.reservationTime, it) }) { onBooked(it) }
    }

    private fun onBooked(response: String) {
        if (ResponseParser.parseSuccess(response)) {
            ToastHelper.show(this, translations["booking_made"])
            finish()
        } else {
            ToastHelper.show(this, translations["booking_failed"])
        }
    }

    override fun onAddonSelected(addon: Addon) = showFragment(SelectAddonAmountFragment(addon))

    override fun onAmountSelected() = showCheckout()

    override fun onSkipAddons() = showCheckout()

    private fun showCheckout(addToBackStack: Boolean = true) {
        setToolbarTitle(translations["checkout"])
        showFragment(CheckoutFragment(), addToBackStack)
    }

    companion object {
        const val EXTRA_KEY_CHECKOUT = "checkout"
        const val EXTRA_KEY_BOOKING = "booking"
        const val BOOKING_BASIC = "basic"
        const val BOOKING_EXTENDED = "extended"
        private const val BOOKING_DAYS = 7L
        private const val STEP_MACHINE = "machine"
        private const val STEP_PROGRAM = "program"
        private const val STEP_DATE = "date"
        private const val STEP_HOUR = "hour"
    }
}
