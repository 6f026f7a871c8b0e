package app.analytics

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import com.google.gson.TypeAdapter as z_2
import com.google.gson.stream.JsonReader as a_2
import com.google.gson.stream.JsonToken as b_2
import com.google.gson.stream.JsonWriter as c_2

class RoundedDoubleAdapter : z_2<Double?>(){
    private val decimalFormat = NumberFormat.getInstance(Locale.US) as DecimalFormat

    init {
        // With pattern "#" plus the fraction limit, values round up to three decimals, e.g. 1.2341
        // becomes 1.235.
        decimalFormat.applyPattern("#")
        decimalFormat.roundingMode = RoundingMode.CEILING
        decimalFormat.maximumFractionDigits = 3
    }

    override fun write(out: c_2?, value: Double?) {
        try {
            if(value == null){
                out?.nullValue()
            }else{
                out?.value(decimalFormat.format(value).toDouble())
            }
        }catch (e: Exception){
            out?.value(0.0)
            e.printStackTrace()
        }
    }

    override fun read(reader: a_2?): Double? {
        var value: Double? = null
        // An explicit null token is consumed so the reader stays aligned with the next value.
        if (reader?.peek() === b_2.NULL) {
            reader.nextNull()
        } else {
            try {
                value = reader?.nextDouble()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        return  value
    }
}
