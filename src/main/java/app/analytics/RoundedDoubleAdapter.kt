/*
 * Gson adapter that writes doubles rounded up to at most three decimals and reads plain doubles,
 * passing JSON nulls through.
 */
package app.analytics

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class RoundedDoubleAdapter : TypeAdapter<Double?>(){
    private val decimalFormat = NumberFormat.getInstance(Locale.US) as DecimalFormat

    init {
        decimalFormat.applyPattern("#")
        decimalFormat.roundingMode = RoundingMode.CEILING
        // This is set after applyPattern, which leaves zero fraction digits; with CEILING, 2.0001
        // is written as 2.001 and -1.2349 as -1.234.
        decimalFormat.maximumFractionDigits = 3
    }

    override fun write(out: JsonWriter?, value: Double?) {
        try {
            if(value == null){
                out?.nullValue()
            }else{
                out?.value(decimalFormat.format(value).toDouble())
            }
        }catch (e: Exception){
            // Any failure to format or write emits 0.0 instead.
            out?.value(0.0)
            e.printStackTrace()
        }
    }

    override fun read(reader: JsonReader?): Double? {
        var value: Double? = null
        if (reader?.peek() === JsonToken.NULL) {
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
