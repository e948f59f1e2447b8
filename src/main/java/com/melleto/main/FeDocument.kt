package com.melleto.main

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.tfhka.emiterlibrary.domain.models.BonusDiscounts
import com.tfhka.emiterlibrary.domain.models.ContingencyInfo
import com.tfhka.emiterlibrary.domain.models.Customer
import com.tfhka.emiterlibrary.domain.models.Enterprise
import com.tfhka.emiterlibrary.domain.models.GeneralDocument
import com.tfhka.emiterlibrary.domain.models.ItemLine
import com.tfhka.emiterlibrary.domain.models.Payment
import com.tfhka.emiterlibrary.domain.models.ReferenceDoc
import com.tfhka.emiterlibrary.domain.models.Tax
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedInputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun generateDocument(call: MethodCall, generalDocument: GeneralDocument): String {
    // A new nine-digit value is drawn on every call, so the same input gives different JSON each
    // time.
    val random = (100000000..999999999).random()

    // Accede a los valores del mapa "customer"
    val customerMap = call.argument<Map<String, Any>>("customer")
    // If this map is absent, every field read from it below becomes null.
    val generalDocumentMap = call.argument<Map<String, Any>>("generalDocument")

    //Common Data
    val clientType = customerMap?.get("clientType") as? String
    //Configura el flag si necesitas la validación local
    generalDocument.validateRucFormatOffline = clientType == "02"

    /**
     * Configuración general del documento
     */
    //Generate Random
    generalDocument.random = random
    //Sucursal
    generalDocument.branch = generalDocumentMap?.get("branch") as? String
    //Coordenadas del dispositivo
    generalDocument.emissionCoordinates = generalDocumentMap?.get("emissionCoordinates") as? String
    //Decimales
    generalDocument.decimals = 2
    //Numero del documento
    generalDocument.documentNumber = generalDocumentMap?.get("documentNumber") as? String
    //Tipo de documento
    generalDocument.documentType = generalDocumentMap?.get("documentType") as? String
    //Direccion digital
    generalDocument.emailPersonalized = generalDocumentMap?.get("mail") as? String
    //Indica si se envía el documento por correo
    generalDocument.sendEmail = true
    //= entorno de envio get(environment)
    generalDocument.environment = generalDocumentMap?.get("environment") as? String
    //Date de emision del documento
    generalDocument.documentDate = Date()
    //Tipo de emisiomn
    generalDocument.emissionType = "02"
    //Fecha de vencimiento
    generalDocument.expirationDate = Date()
    //= otros datos Importantes get(notes)
    generalDocument.notes = ""
    //= Naturaleza de operación get(operationNature)
    generalDocument.operationNature = generalDocumentMap?.get("operationNature") as? String
    //Tipo de operacion
    generalDocument.operationType = "1"
    //Punto de venta
    generalDocument.pointSale = generalDocumentMap?.get("pointSale") as? String
    //Tipo de entrega del usuario
    generalDocument.receiptDeliveryType = "2"
    //Tipo de recibo, 2 es documentos eletronico
    generalDocument.receiptType = "2"

    //Add Contigency official
    val contingencyInfo = ContingencyInfo().apply {
        // Contingency info is attached on every call, stamped with the current time.
        contingencyDate = Date()
        issueType = "02"
        contingencyReason = "Error de conexión: sin respuesta de parte de los servicios"
    }

    //Add ContingencyInfo
    generalDocument.contingencyInfo = contingencyInfo

    // Enterprise: leer todo del MethodCall con tipos explícitos
    val enterpriseMap: Map<String, Any?>? = call.argument<Map<String, Any?>>("enterprise")
    // A value that is not a String, such as a number, becomes null here.
    val enterprise = Enterprise().apply {
        name = enterpriseMap?.get("name") as? String
        lastName = enterpriseMap?.get("lastName") as? String
        phone = enterpriseMap?.get("phone") as? String
        email = enterpriseMap?.get("email") as? String
        socialReason = enterpriseMap?.get("socialReason") as? String
        commercialName = enterpriseMap?.get("commercialName") as? String
        contributorType = enterpriseMap?.get("contributorType") as? String
        personType = enterpriseMap?.get("personType") as? String
        district = enterpriseMap?.get("district") as? String
        province = enterpriseMap?.get("province") as? String
        department = enterpriseMap?.get("department") as? String
        address = enterpriseMap?.get("address") as? String
        identificationNumber = enterpriseMap?.get("identificationNumber") as? String
        dvId = enterpriseMap?.get("dvId") as? String
        identificationType = enterpriseMap?.get("identificationType") as? String
        country = enterpriseMap?.get("country") as? String
        locationCode = enterpriseMap?.get("locationCode") as? String
    }
    generalDocument.enterprise = enterprise

    // customer: leer todo del MethodCall con tipos explícitos
    val customer = Customer().apply {
        contributorType = customerMap?.get("contributorType") as? String
        this.clientType = customerMap?.get("clientType") as? String
        identificationType = customerMap?.get("identificationType") as? String
        identificationNumber = customerMap?.get("identificationNumber") as? String
        dvId = customerMap?.get("dvId") as? String
        socialReason = customerMap?.get("socialReason") as? String
        commercialName = customerMap?.get("commercialName") as? String
        district = customerMap?.get("district") as? String
        province = customerMap?.get("province") as? String
        address = customerMap?.get("address") as? String
        department = customerMap?.get("department") as? String
        country = customerMap?.get("country") as? String
        countryForeign = customerMap?.get("countryForeign") as? String
        locationCode = customerMap?.get("locationCode") as? String
        fiscalDepartment = customerMap?.get("fiscalDepartment") as? String
        fiscalProvince = customerMap?.get("fiscalProvince") as? String
        fiscalDistrict = customerMap?.get("fiscalDistrict") as? String
        fiscalAddress = customerMap?.get("fiscalAddress") as? String
        fiscalCountry = customerMap?.get("fiscalCountry") as? String
        fiscalLocationCode = customerMap?.get("fiscalLocationCode") as? String
        firstName = customerMap?.get("firstName") as? String
        lastName = customerMap?.get("lastName") as? String
        secondName = customerMap?.get("secondName") as? String
        phone = customerMap?.get("phone") as? String
        email = customerMap?.get("email") as? String
    }
    generalDocument.customer = customer

    /**
     * Iniciamos proceso para obetener el Array de productos
     */
    // Obtén el array de productos como Array<Array<String>>
    val itemLinesList = call.argument<List<Map<String, Any?>>>("itemLines") ?: emptyList()
    // Every one of the eleven keys must be present as a String. A missing key or a numeric value
    // throws and aborts the whole document. The index order here is what product[n] relies on
    // below.
    val productArray: Array<Array<String>> = itemLinesList.map { item ->
        arrayOf(
            item["description"] as String,           // 0
            item["quantity"] as String,           // 1
            item["unitPrice"] as String,               // 2
            item["code"] as String,                       // 3
            item["discount"] as String,                // 4
            item["taxItem"] as String,              // 5
            item["taxPercentage"] as String,               // 6
            item["percentageDiscount"] as String,           // 7
            item["setCode1"] as String,        // 8
            item["setCode2"] as String,        // 9
            item["setUnit"] as String        // 10
        )
    }.toTypedArray()

    // Ahora puedes usar productArray como Array<Array<String>>
    Log.d("productArray", productArray.size.toString())

    // Initialize the list of ItemLine and the totalTax variable
var totalTax = 0.0
    var totalTaxable = 0.0
val itemLines = mutableListOf<ItemLine>()

    // Process each product in productArray (which is Array<Array<String>>)
for (product in productArray) {
        // Log tax amount to verify its value
    Log.d("taxAmount", product[5])  // "taxAmount" is now product[5]

        val quantity = product[1].toDouble()
        val unitPrice = product[2].toDouble()
        val discount = product[4].toDouble()
        val taxAmount = product[5].toDouble()
        val taxRate = product[6].toDouble()
        Log.d("product descuento 2", discount.toString())
        // Calculate the total for the current item
        val total = (unitPrice - discount) * quantity
        // This sums unrounded line totals and rounds once at the end, so it can differ by a cent
        // from the sum of the rounded per-line taxable amounts.
        totalTaxable += total
        val totalWithTax = total + taxAmount
        Log.d("total redondeo", roundDouble(totalWithTax).toString())
        // Create a Tax object for the current item
        val tax = Tax().apply {
            // This sits inside apply only for its side effect. totalTax stays unrounded here and
            // is rounded once when it is assigned to the document.
            totalTax += taxAmount  // Accumulate the total tax
        // Redondeas el valor y lo asignas a setTaxableAmount
            val roundedTaxableAmount = roundDouble(total)
            Log.d("setTaxableAmount dos decimales", roundedTaxableAmount.toString())
        setTaxableAmount(roundedTaxableAmount)
            setAmount(taxAmount)
            setTaxTotal(taxAmount)
            setTaxCode(convertPercentageToString(taxRate))
            setTaxRate(taxRate)
            setTaxType("1000")
        }

    // Each item line carries exactly one Tax.
    val taxes = mutableListOf<Tax>().apply {
    add(tax)
        }

        // Create an ItemLine object for the current item
        val itemLine = ItemLine().apply {
            setQuantity(quantity)
        setCode(product[3])  // Product code
        setDescription(product[0])  // Product description
            setUnitPrice(unitPrice)
            setBrand("Generic")
            setModel("Generic model")
            setComments("Producto de venta individual")
            // A blank code keeps the fixed classification "10"/"1010".
            setCode1(product[8].ifBlank { "10" })
            setCode2(product[9].ifBlank { "1010" })
            setDiscountPercent(product[7].toDouble())
            setReferencePrice(unitPrice)
            setUnit(product[10].ifBlank { "und" })
            setDiscount(roundDouble(discount*quantity))
            setDiscount(roundDouble(discount))
            setTaxItem(taxAmount)
            setTaxes(taxes)
            setTotal(roundDouble(totalWithTax))
        }

    // Add the ItemLine to the list
        itemLines.add(itemLine)
    }

    // Set the itemLines in the GeneralDocument object
    generalDocument.itemLines = ArrayList(itemLines)

    // Flete
    val haulageAny = generalDocumentMap?.get("haulage")
    // Convierte el valor de flete a Double de forma segura
    val haulageValue: Double = when (haulageAny) {
        is Double -> haulageAny
        is Int -> haulageAny.toDouble()
        is String -> haulageAny.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
    // Solo agrega el flete si es mayor a 0.005, si no, asigna 0.0
    val finalHaulageValue = if (haulageValue > 0.005) roundDouble(haulageValue) else 0.0
    // Values of 0.005 or less become 0.0. 0.004 gives 0.0 and 0.006 gives 0.01.
    generalDocument.haulage = finalHaulageValue
    Log.d("haulage", finalHaulageValue.toString())

    //Add total descuento
    val totalDiscountsAmount = generalDocumentMap?.get("totalDiscountsAmount") as? Double ?: 0.0

    /***
     * Extraemos el array de payments
     */
    // Obtén el array de pagos como Array<Array<String>>
    val paymentArray: Array<Array<String>> =
        call.argument<List<Map<String, Any?>>>("payments")?.map { item ->
            arrayOf(
                item["paymentDescription"] as String,  // 0
                item["paymentCode"] as String,         // 1
                item["paymentAmount"] as String,       // 2
                item["paymentChange"] as String        // 3
            )
        }?.toTypedArray() ?: emptyArray()

    // Agrega los pagos a la lista
    var totalPayments = 0.0
    // Array.map runs eagerly, so totalPayments is complete before it is read below. The change
    // handed back is not part of the sale, so it is taken off.
    val payments = paymentArray.map { payment ->
        totalPayments += payment[2].toDouble() - payment[3].toDouble()
        Payment().apply {
            setPaymentDescription(payment[0])  // paymentDescription
            setPaymentCode(payment[1])         // paymentCode
            setPaymentStatus("1")  // Status de pago
            setPaymentAmount(payment[2].toDouble())  // Monto del pago
            setPaymentChange(payment[3].toDouble())  // Vuelto del pago
            setPaymentExpirationDate(Date())  // Fecha de expiración del pago
            setInstallments(0)  // Número de cuotas
            setPaymentFrequency(0)  // Frecuencia del pago
        }
    }

    // This value comes from the map and only drives the reference document. The document's own
    // operationType is always "1".
    val operationType = generalDocumentMap?.get("operationType") as? String ?: ""
    Log.d("typedoc ", operationType)
    //Agrega documento de referencia en caso de ser una nota de credito o debito
    if(operationType == "2"){
        val setReferenceDocMap = call.argument<Map<String, Any>>("setReferenceDoc")
        // Define el formato de la fecha
        val dateFormatInput =  "yyyy-MM-dd HH:mm:ss"

        // Formateador para parsear la fecha de entrada
        val formatterInput = SimpleDateFormat(dateFormatInput, Locale.ENGLISH)
        // Fecha de entrada como String
        val docDateText = setReferenceDocMap?.get("setDocDate") as String
        // A missing setDocDate throws at the cast above, and any other format throws
        // ParseException. The date is read in the device's default time zone.
        val parsedDate: Date =  formatterInput.parse(docDateText)
        // Traemos los datos de la referencia del documento
        val referenceDoc = ReferenceDoc().apply {
            docDate = parsedDate
            docNumber = setReferenceDocMap?.get("setdocNumber") as? String
        }
        generalDocument.referenceDoc = referenceDoc
    }

    Log.d("paymentAmount total " , totalPayments.toString())
    Log.d("setTotalDiscountsAmount total " , totalDiscountsAmount.toString())
    Log.d("totalTaxAmount total " , totalTax.toString())

    // Agrega los pagos al documento
    generalDocument.payments = ArrayList(payments)

    /**
     * Proceso para agregar el descuento globbal
     */
    // Obtenemos los descuentos globales
    val globalDiscPct = generalDocumentMap?.get("globalDiscPct") as? Double ?: 0.0
    // Only a Double is taken. An Int such as 5 arrives as 0.0, unlike haulage, which also accepts
    // Int and String.
    val globalDiscAmount = generalDocumentMap?.get("globalDiscAmount") as? Double ?: 0.0

    // Log para verificar los valores de los descuentos globales
    Log.d("globalDiscPct ", globalDiscPct.toString())
    Log.d("globalDiscAmount ", globalDiscAmount.toString())

    // Crea una lista para agregar los descuentos
    val discounts = mutableListOf<BonusDiscounts>()


    // Si hay monto de descuento global, lo agregamos
    if (globalDiscAmount > 0.005) {
        // BonusDiscounts takes the amount as text. Double.toString gives "5.0", not "5.00". With
        // no discount above 0.005, totalDiscountsAmount on the document is left as it was.
        discounts.add(BonusDiscounts("Descuento global", roundDouble(globalDiscAmount).toString()))
        generalDocument.totalDiscountsAmount = roundDouble(globalDiscAmount)
    }

    // Asigna la lista de descuentos al documento
    generalDocument.bonusDiscounts = discounts

    generalDocument.totalTaxAmount = roundDouble(totalTax)
    generalDocument.totalTaxableAmount = roundDouble(totalTaxable)
    // The document total is the sum of paymentAmount less paymentChange values, not of the item
    // lines.
    generalDocument.totalAmount = roundDouble(totalPayments)

    // Generas el JSON final
    return Gson().toJson(generalDocument)
}

/**
 * This matches exact Double equality, so a rate like 7.5 or 6.9999 falls to "0".
 */
fun convertPercentageToString(percentage: Double): String {
    return when (percentage) {
        0.0 -> "1"
        7.0 -> "2"
        10.0 -> "3"
        15.0 -> "4"
        else -> "0"
    }
}

// Redondear valores a dos decimales
private fun roundDouble(value: Double): Double {
    // Rounds half up the decimal value through the number's text, so 2.675 gives 2.68. NaN or
    // infinity throws NumberFormatException.
    return BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
}

// downloadFile: descarga el certificado en segundo plano y responde por el MethodChannel.
fun downloadFile(
    result: MethodChannel.Result,
    urlString: String,
    context: Context,
    log: ((String, String) -> Unit)? = null
) {
    // The download and both replies run on this worker thread, not the caller's.
    Thread {
        // Only the host is logged, so the path and query never reach the log. A malformed URL logs
        // "(invalid)" and then fails at the next URL() call into the catch below.
        val host = try { URL(urlString).host } catch (_: Throwable) { "(invalid)" }
        var conn: HttpURLConnection? = null
        try {
            if (log != null) log("i", "HKA downloadFile start host=$host")
            val url = URL(urlString)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connect()
            }
            // Only 200 counts as success. Any other code is reported with its number.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                // MODE_PRIVATE truncates any existing certificate.p12, so the previous file is
                // gone once writing starts, even if the download then fails. use closes both
                // streams on failure too.
                BufferedInputStream(conn.inputStream).use { input ->
                    context.openFileOutput("certificate.p12", Context.MODE_PRIVATE).use { output ->
                        val data = ByteArray(1024)
                        var count: Int
                        while (input.read(data).also { count = it } != -1) {
                            output.write(data, 0, count)
                        }
                        output.flush()
                    }
                }

                // Validación post-descarga
                val f = File(context.filesDir, "certificate.p12")
                // Fewer than 100 bytes is treated as an empty download, even with HTTP 200.
                if (!f.exists() || f.length() < 100L) {
                    // no se escribió correctamente
                    if (log != null) log("e", "HKA downloadFile empty p12")
                    replyErr(result, "ERROR_DOWNLOAD", "Certificado de seguridad no configurado (descarga vacía)")
                    return@Thread
                }

                if (log != null) log("i", "HKA downloadFile ok p12Len=${f.length()}")
                replyOk(result, "File downloaded successfully.")
            } else {
                if (log != null) log("e", "HKA downloadFile http=${conn.responseCode}")
                replyErr(result, "ERROR_CONNECTION", "Error in connection: ${conn.responseCode}")
            }
        } catch (e: Throwable) {
            if (log != null) log("e", "HKA downloadFile crash: ${e::class.java.simpleName}: ${e.message}")
            e.printStackTrace()
            replyErr(result, "ERROR_DOWNLOAD", e.message ?: "Unknown error")
        } finally {
            conn?.disconnect()
        }
    }.start()
}

// Pequeños helpers que responden por el MethodChannel sin propagar excepciones
private fun replyOk(result: MethodChannel.Result, msg: String) {
    // Any exception from replying is logged instead of escaping the worker thread.
    try { result.success(msg) } catch (e: Throwable) {
        Log.w("downloadFile", "success reply failed: ${e.message}")
    }
}
/**
 * Same as replyOk: a failed error reply is only logged.
 */
private fun replyErr(result: MethodChannel.Result, code: String, msg: String) {
    try { result.error(code, msg, null) } catch (e: Throwable) {
        Log.w("downloadFile", "error reply failed: ${e.message}")
    }
}
