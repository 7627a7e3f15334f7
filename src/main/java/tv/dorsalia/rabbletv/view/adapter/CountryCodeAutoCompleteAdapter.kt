/*
 * Supplies a fixed, in-memory list of country abbreviation and numeric code pairs to an
 * auto-complete dropdown, narrowed to the entries whose abbreviation contains the typed text. The
 * filter from getFilter scans the full list and passes a new list to publishResults, which swaps
 * it into filteredItems. getCount, getItem and getView all read filteredItems, so the dropdown
 * shows only the latest published result. The full list is never changed, so each filter run
 * starts from every entry rather than from the previous result. Rows are plain TextViews, reused
 * through a ViewHolder stored in each view's tag.
 */
package tv.dorsalia.rabbletv.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import timber.log.Timber
import java.util.Locale

class CountryCodeAutoCompleteAdapter(private val context: Context) : BaseAdapter(), Filterable {
    /**
     * Master list, read but never changed here; filtering keeps its order, so this is also the
     * order in which matches appear in the dropdown.
     */
    private val items: ArrayList<CountryCode> = arrayListOf(
        CountryCode("AD", "376"),
        CountryCode("AE", "971"),
        CountryCode("AF", "93"),
        CountryCode("AL", "355"),
        CountryCode("AM", "374"),
        CountryCode("AN", "599"),
        CountryCode("AO", "244"),
        CountryCode("AQ", "672"),
        CountryCode("AR", "54"),
        CountryCode("AT", "43"),
        CountryCode("AU", "61"),
        CountryCode("AW", "297"),
        CountryCode("AZ", "994"),
        CountryCode("BA", "387"),
        CountryCode("BD", "880"),
        CountryCode("BE", "32"),
        CountryCode("BF", "226"),
        CountryCode("BG", "359"),
        CountryCode("BH", "973"),
        CountryCode("BI", "257"),
        CountryCode("BJ", "229"),
        CountryCode("BL", "590"),
        CountryCode("BN", "673"),
        CountryCode("BO", "591"),
        CountryCode("BR", "55"),
        CountryCode("BT", "975"),
        CountryCode("BW", "267"),
        CountryCode("BY", "375"),
        CountryCode("BZ", "501"),
        CountryCode("CA", "1"),
        CountryCode("CC", "61"),
        CountryCode("CD", "243"),
        CountryCode("CF", "236"),
        CountryCode("CG", "242"),
        CountryCode("CH", "41"),
        CountryCode("CI", "225"),
        CountryCode("CK", "682"),
        CountryCode("CL", "56"),
        CountryCode("CM", "237"),
        CountryCode("CN", "86"),
        CountryCode("CO", "57"),
        CountryCode("CR", "506"),
        CountryCode("CU", "53"),
        CountryCode("CV", "238"),
        CountryCode("CX", "61"),
        CountryCode("CY", "357"),
        CountryCode("CZ", "420"),
        CountryCode("DE", "49"),
        CountryCode("DJ", "253"),
        CountryCode("DK", "45"),
        CountryCode("DZ", "213"),
        CountryCode("EC", "593"),
        CountryCode("EE", "372"),
        CountryCode("EG", "20"),
        CountryCode("ER", "291"),
        CountryCode("ES", "34"),
        CountryCode("ET", "251"),
        CountryCode("FI", "358"),
        CountryCode("FJ", "679"),
        CountryCode("FK", "500"),
        CountryCode("FM", "691"),
        CountryCode("FO", "298"),
        CountryCode("FR", "33"),
        CountryCode("GA", "241"),
        CountryCode("GB", "44"),
        CountryCode("GE", "995"),
        CountryCode("GH", "233"),
        CountryCode("GI", "350"),
        CountryCode("GL", "299"),
        CountryCode("GM", "220"),
        CountryCode("GN", "224"),
        CountryCode("GQ", "240"),
        CountryCode("GR", "30"),
        CountryCode("GT", "502"),
        CountryCode("GW", "245"),
        CountryCode("GY", "592"),
        CountryCode("HK", "852"),
        CountryCode("HN", "504"),
        CountryCode("HR", "385"),
        CountryCode("HT", "509"),
        CountryCode("HU", "36"),
        CountryCode("ID", "62"),
        CountryCode("IE", "353"),
        CountryCode("IL", "972"),
        CountryCode("IM", "44"),
        CountryCode("IN", "91"),
        CountryCode("IQ", "964"),
        CountryCode("IR", "98"),
        CountryCode("IT", "39"),
        CountryCode("JO", "962"),
        CountryCode("JP", "81"),
        CountryCode("KE", "254"),
        CountryCode("KG", "996"),
        CountryCode("KH", "855"),
        CountryCode("KI", "686"),
        CountryCode("KM", "269"),
        CountryCode("KP", "850"),
        CountryCode("KR", "82"),
        CountryCode("KW", "965"),
        CountryCode("KZ", "7"),
        CountryCode("LA", "856"),
        CountryCode("LB", "961"),
        CountryCode("LI", "423"),
        CountryCode("LK", "94"),
        CountryCode("LR", "231"),
        CountryCode("LS", "266"),
        CountryCode("LT", "370"),
        CountryCode("LU", "352"),
        CountryCode("LV", "371"),
        CountryCode("LY", "218"),
        CountryCode("MA", "212"),
        CountryCode("MC", "377"),
        CountryCode("MD", "373"),
        CountryCode("ME", "382"),
        CountryCode("MG", "261"),
        CountryCode("MH", "692"),
        CountryCode("MK", "389"),
        CountryCode("ML", "223"),
        CountryCode("MM", "95"),
        CountryCode("MN", "976"),
        CountryCode("MO", "853"),
        CountryCode("MR", "222"),
        CountryCode("MT", "356"),
        CountryCode("MU", "230"),
        CountryCode("MV", "960"),
        CountryCode("MW", "265"),
        CountryCode("MX", "52"),
        CountryCode("MY", "60"),
        CountryCode("MZ", "258"),
        CountryCode("NA", "264"),
        CountryCode("NC", "687"),
        CountryCode("NE", "227"),
        CountryCode("NG", "234"),
        CountryCode("NI", "505"),
        CountryCode("NL", "31"),
        CountryCode("NO", "47"),
        CountryCode("NP", "977"),
        CountryCode("NR", "674"),
        CountryCode("NU", "683"),
        CountryCode("NZ", "64"),
        CountryCode("OM", "968"),
        CountryCode("PA", "507"),
        CountryCode("PE", "51"),
        CountryCode("PF", "689"),
        CountryCode("PG", "675"),
        CountryCode("PH", "63"),
        CountryCode("PK", "92"),
        CountryCode("PL", "48"),
        CountryCode("PM", "508"),
        CountryCode("PN", "870"),
        CountryCode("PR", "1"),
        CountryCode("PT", "351"),
        CountryCode("PW", "680"),
        CountryCode("PY", "595"),
        CountryCode("QA", "974"),
        CountryCode("RO", "40"),
        CountryCode("RS", "381"),
        CountryCode("RU", "7"),
        CountryCode("RW", "250"),
        CountryCode("SA", "966"),
        CountryCode("SB", "677"),
        CountryCode("SC", "248"),
        CountryCode("SD", "249"),
        CountryCode("SE", "46"),
        CountryCode("SG", "65"),
        CountryCode("SH", "290"),
        CountryCode("SI", "386"),
        CountryCode("SK", "421"),
        CountryCode("SL", "232"),
        CountryCode("SM", "378"),
        CountryCode("SN", "221"),
        CountryCode("SO", "252"),
        CountryCode("SR", "597"),
        CountryCode("ST", "239"),
        CountryCode("SV", "503"),
        CountryCode("SY", "963"),
        CountryCode("SZ", "268"),
        CountryCode("TD", "235"),
        CountryCode("TG", "228"),
        CountryCode("TH", "66"),
        CountryCode("TJ", "992"),
        CountryCode("TK", "690"),
        CountryCode("TL", "670"),
        CountryCode("TM", "993"),
        CountryCode("TN", "216"),
        CountryCode("TO", "676"),
        CountryCode("TR", "90"),
        CountryCode("TV", "688"),
        CountryCode("TW", "886"),
        CountryCode("TZ", "255"),
        CountryCode("UA", "380"),
        CountryCode("UG", "256"),
        CountryCode("US", "1"),
        CountryCode("UY", "598"),
        CountryCode("UZ", "998"),
        CountryCode("VA", "39"),
        CountryCode("VE", "58"),
        CountryCode("VN", "84"),
        CountryCode("VU", "678"),
        CountryCode("WF", "681"),
        CountryCode("WS", "685"),
        CountryCode("YE", "967"),
        CountryCode("YT", "262"),
        CountryCode("ZA", "27"),
        CountryCode("ZM", "260"),
        CountryCode("ZW", "263")
    )
    /**
     * Starts as the same list object as items, so every entry is shown before any filter runs;
     * after a filter it points to a new list, and items stays untouched.
     */
    private var filteredItems: ArrayList<CountryCode>? = items

    /**
     * Caches a row's TextView so a recycled row does not have to be looked up again.
     */
    class ViewHolder {
        internal var text1: TextView? = null
    }

    /**
     * Mutable pair; the no-argument constructor leaves both fields null, and toString then yields
     * "null +null".
     */
    class CountryCode {
        var countryAbbreviation: String? = null
        var countryCode: String? = null

        constructor() {}

        constructor(countryAbbreviation: String, countryCode: String) {
            this.countryAbbreviation = countryAbbreviation
            this.countryCode = countryCode
        }

        /**
         * Text shown in each row, for example CountryCode("GB", "44") renders as "GB +44".
         */
        override fun toString(): String {
            return String.format("%s +%s", countryAbbreviation, countryCode)
        }
    }

    /**
     * Returns 0 when filteredItems is null, so the list reads as empty instead of throwing.
     */
    override fun getCount(): Int {
        return filteredItems?.size ?: 0
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on the Filter's worker thread; it only reads items, which nothing changes after
             * construction, so it does not race with the main thread.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                //constraint is the result from text you want to filter against.
                val filterResults = FilterResults()
                // A null constraint leaves values null and count 0, which publishResults treats as
                // no result and skips, so the previous list stays shown.
                if (constraint != null) {
                    val length = items.size
                    // Sized for the case where every entry matches.
                    val newItems = ArrayList<CountryCode>(length)

                    Timber.d("searching %d teams", length)
                    for (i in 0 until length) {
                        val country = items[i]
                        // Case-insensitive substring match on the abbreviation only, never the
                        // code: "gb" or "GB" keeps just GB, "44" matches nothing, and an empty
                        // constraint keeps every entry. An entry with a null abbreviation never
                        // matches.
                        if (country.countryAbbreviation?.lowercase(Locale.getDefault())?.contains(constraint ?: "", true) == true)
                            newItems.add(country)
                    }

                    // A fresh list on every run, so publishResults can adopt it directly without
                    // copying.
                    filterResults.values = newItems
                    filterResults.count = newItems.size
                }

                return filterResults
            }

            /**
             * Runs on the main thread after performFiltering, so it is the only place that
             * reassigns filteredItems.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results?.values == null) return
                // Replaces the shown list even when the result is empty, so getCount reports 0
                // from then on.
                filteredItems = results.values as ArrayList<CountryCode>
                //notifies the data with new filtered values
                synchronized(results) {
                    // The adapter view is notified only when at least one entry matched.
                    if (results.count > 0) {
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun getItem(position: Int): CountryCode {
        // The position refers to the currently shown entries, not to items; this throws if
        // filteredItems is null or the position is out of range.
        return filteredItems!![position]
    }

    override fun getItemId(position: Int): Long {
        // The position is used as the id, so the same id can refer to different entries after the
        // filter changes.
        return position.toLong()
    }

    /**
     * Reuses convertView when given; otherwise it inflates a new row and stores a ViewHolder in
     * its tag, which the else branch reads back later.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder?
        if (convertView == null) {
            /* There is no view at this position, we create a new one.
               In this case by inflating an xml layout */
            val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The root of this platform layout is cast to TextView and used directly as the row;
            // attachToRoot is false so the adapter view can add the row itself.
            convertView = vi.inflate(android.R.layout.simple_list_item_1, parent, false)

            holder = ViewHolder()
            holder.text1 = convertView as TextView?
            convertView.tag = holder
        } else {
            // Any recycled view must have come from this method, because its tag is assumed to be
            // a ViewHolder.
            holder = convertView.tag as ViewHolder
        }

        // Reads from filteredItems, the same list getCount sizes, so positions stay in range while
        // the list is unchanged.
        val item = filteredItems!![position]
        // Shows the toString form, such as "GB +44".
        holder.text1!!.text = item.toString()
        return convertView!!
    }
}
