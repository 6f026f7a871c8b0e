package app.analytics

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import o3.z_2
import v3.a_2
import v3.b_2
import v3.c_2

class RoundedDoubleAdapter : z_2<Double?>(){
    private val decimalFormat = NumberFormat.getInstance(Locale.US) as DecimalFormat

    init {
        // With pattern "#" plus the fraction limit, values round up to three decimals, e.g. 1.2341
        // becomes 1.235.
        decimalFormat.applyPattern("#")
        decimalFormat.roundingMode = RoundingMode.CEILING
        decimalFormat.maximumFractionDigits = 3
    }

    override fun c(out: c_2?, value: Double?) {
        try {
            if(value == null){
                out?.I()
            }else{
                out?.E0(decimalFormat.format(value).toDouble())
            }
        }catch (e: Exception){
            out?.E0(0.0)
            e.printStackTrace()
        }
    }

    override fun b(reader: a_2?): Double? {
        var value: Double? = null
        // An explicit null token is consumed so the reader stays aligned with the next value.
        if (reader?.F0() === b_2.NULL) {
            reader.p0()
        } else {
            try {
                value = reader?.K()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        return  value
    }
}
