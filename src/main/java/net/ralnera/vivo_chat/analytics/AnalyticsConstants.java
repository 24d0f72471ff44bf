/*
 * Holds the fixed values the app uses for analytics: an on/off value pair, a sender id string,
 * screen names in Screens, and TrackedEvent objects in Events. Events that never vary are single
 * shared static instances. Events that depend on a room name, a subscription package or a
 * preference toggle are built fresh by static factory methods on each call. Callers either take a
 * constant or call a factory to obtain an event.
 */
package net.ralnera.vivo_chat.analytics;

import net.ralnera.vivo_chat.models.Package;

/**
 *
 * Classe com as constantes dos eventos.
 */
public class AnalyticsConstants {

    /**
     * Value used for a preference switched off. With ENABLED, the three preference factories turn
     * a boolean into -1 or 1, and both stay distinct from the 0 that the room factories pass.
     */
    public static final long DISABLED = -1;
    public static final long ENABLED = 1;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


    /**
     * Screen names as plain Portuguese strings, kept apart from the events. SUGGESTIONS contains
     * non-ASCII characters, so callers should reference the constant rather than retype the text.
     */
    public static class Screens{
        public static final String RECHARGE = "Recarga";
        public static final String HELP = "Ajuda";
        public static final String ABOUT = "Sobre";
        public static final String SUBSCRIPTION_STATUS = "Status_Assinatura";
        public static final String CATEGORIES = "Categorias";
        public static final String ROOM = "Sala";
        public static final String IRIS_ROOM = "Sala_Iris";
        public static final String GEOLOCATION_ROOM = "Sala_Geolocalizada";
        public static final String ROOM_LIST = "Listagem_Salas";
        public static final String PERSONAL_ROOM_LIST = "Listagem_Salas_Pessoais";
        public static final String ROOM_DETAILS = "Sala_Pessoas";
        public static final String GEO_CATEGORY = "Categoria_Geo";
        public static final String ALL_CATEGORIES = "Categorias_Todas";
        public static final String CREATE_PERSONAL_ROOM = "Criar_Sala_Pessoal";
        public static final String CREATE_GEO_ROOM = "Criar_Sala_GEO";
        public static final String PREFERENCES = "Configuracoes";
        public static final String AUTHENTICATION_CODE = "Autenticacao_Codigo";
        public static final String AUTHENTICATION_NUMBER = "Autenticacao_Numero";
        public static final String SUGGESTIONS = "Sugestões";
    }


    /**
     * Events come in two forms. Fixed actions use the two-string constructor and are stored once
     * as shared static finals. The get... factories use the four-argument constructor: two
     * strings, a detail string and a long. The first string groups related events, e.g. "Sala" for
     * room actions and "Assinatura" for subscription ones.
     */
    public static class Events{
        public static final TrackedEvent SHOW_PROFILE = new TrackedEvent("Sala", "Acessou perfil");
        public static final TrackedEvent POSITIVE_DISCLAIMER = new TrackedEvent("Sala", "Entrar_Sala_Conteudo_Adulto");
        public static final TrackedEvent NEGATIVE_DISCLAIMER = new TrackedEvent("Sala", "Nao_Entrar_Sala_Conteudo_Adulto");
        public static final TrackedEvent BLOCK_USER = new TrackedEvent("Sala", "Bloquear usuario");
        public static final TrackedEvent UNBLOCK_USER = new TrackedEvent("Sala", "Desbloquear usuario");
        public static final TrackedEvent DENUNCIATE_USER= new TrackedEvent("Sala", "Denunciar usuario");
        public static final TrackedEvent SEARCH_CATEGORY = new TrackedEvent("Categorias", "Busca");

        /**
         * Each call builds a new event whose third argument is the given room name and whose long
         * is fixed at 0. The next three factories have the same shape and differ only in the
         * second string. None of them checks roomName, so a null is passed straight into the
         * event.
         */
        public static TrackedEvent getRoomTalkEvent(String roomName){
            return new TrackedEvent("Sala", "Falar_Na_Sala", roomName, 0L);
        }

        public static TrackedEvent getRoomPublicTalkEvent(String roomName){
            return new TrackedEvent("Sala", "Falar_Direcionado", roomName, 0L);
        }

        public static TrackedEvent getRoomPrivateTalkEvent(String roomName){
            return new TrackedEvent("Sala", "Falar_Privado", roomName, 0L);
        }

        public static TrackedEvent getRoomLeaveEvent(String roomName){
            return new TrackedEvent("Sala", "Sair", roomName, 0L);
        }
        public static final TrackedEvent TOUR = new TrackedEvent("Tour", "Finalizado");
        public static final TrackedEvent TALK_GEO_ROOM = new TrackedEvent("Sala Geo", "Falar_Na_Sala");


        public static final TrackedEvent RECHARGE = new TrackedEvent("Assinatura", "Recarga");
        public static final TrackedEvent UNSUBSCRIBE = new TrackedEvent("Assinatura", "Cancelamento");
        public static final TrackedEvent REACTIVATE = new TrackedEvent("Assinatura", "Reativacao");
        public static final TrackedEvent RETRY_CHARGE = new TrackedEvent("Assinatura", "Retentativa manual de cobrança");

        /**
         * Reads name and price from the package, so a null package or a null price throws
         * NullPointerException here. The price is narrowed with longValue(); for a Double or
         * BigDecimal price this drops the fraction, so 9.90 becomes 9.
         */
        public static TrackedEvent getSubscriptionRequestEvent(Package subscriptionPackage){
            return new TrackedEvent("Assinatura", "Assinou", subscriptionPackage.name, subscriptionPackage.price.longValue());
        }


        /**
         * Same arguments and price conversion as the request event, with only the second string
         * changed. A change to how the price is turned into a long must be made in both methods.
         */
        public static TrackedEvent getSubscriptionCancelEvent(Package subscriptionPackage){
            return new TrackedEvent("Assinatura", "Cancelou", subscriptionPackage.name, subscriptionPackage.price.longValue());
        }

        /**
         * Unlike the neighbouring constants, this is a method, so every call returns a distinct
         * two-string event instead of one shared instance.
         */
        public static TrackedEvent getSubscriptionCancelConfirmationEvent(){
            return new TrackedEvent("Assinatura", "Modal cancelamento");
        }

        public static final TrackedEvent CHANGE_NICKNAME = new TrackedEvent("Apelido", "Mudanca");
        public static final TrackedEvent CONNECT_TO_FACEBOOK = new TrackedEvent("Facebook", "Conectar");
        public static final TrackedEvent DISCONNECT_FROM_FACEBOOK = new TrackedEvent("Facebook", "Desconectar");

        /**
         * Maps the toggle through ENABLED/DISABLED: true gives 1 and false gives -1. The third
         * string tells public notifications apart from directed ones, while the first two strings
         * match the next factory.
         */
        public static TrackedEvent getPrefPublicNotificationEvent(boolean activation){
            return new TrackedEvent("Configuracoes", "Notificacoes", "Publica", activation? ENABLED : DISABLED);
        }

        public static TrackedEvent getPrefToUserNotificationEvent(boolean activation){
            return new TrackedEvent("Configuracoes", "Notificacoes", "Direcionada", activation? ENABLED : DISABLED);
        }

        /**
         * Uses the same boolean mapping as the notification factories. Its third argument is empty
         * rather than a sub-setting name like "Publica" or "Direcionada".
         */
        public static TrackedEvent getPrefToLocalizationEvent(boolean activation){
            return new TrackedEvent("Configuracoes", "Localização", "", activation? ENABLED : DISABLED);
        }

        public static final TrackedEvent ENTER_ON_FIRST_AVAILABLE_ROOM = new TrackedEvent("Sala", "Entrar na sala automaticamente");
        public static final TrackedEvent PROFILE_PHOTO_COUNT_CLICK = new TrackedEvent("PerfilUsuario", "Ver album");
        public static final TrackedEvent CHOOSE_PHOTO_FROM_ALBUM = new TrackedEvent("Facebook", "Foto via album");
        public static final TrackedEvent ROOM_MESSAGE_PHOTO_CLICK = new TrackedEvent("Sala", "Ver foto");
        public static final TrackedEvent ROOM_DETAILS_ITEM_CLICK = new TrackedEvent("SalaDetalhes", "Ver foto/opções");
        public static final TrackedEvent KEEP_UNABLE_LOCATION_ON_GEO_CATEGORY = new TrackedEvent("CategoriaGeo", "Manter desabilitado GPS");
        public static final TrackedEvent ENABLE_LOCATION_ON_GEO_CATEGORY = new TrackedEvent("CategoriaGeo", "Habilitar GPS");
        public static final TrackedEvent INVITE_FRIENDS = new TrackedEvent("SalaDetalhes", "Convidar amigos");
        public static final TrackedEvent CHOOSE_FEMALE_AVATAR = new TrackedEvent("Escolheu_avatar","Feminino");
        public static final TrackedEvent CHOOSE_MALE_AVATAR = new TrackedEvent("Escolheu_avatar","Masculino");
        public static final TrackedEvent CHOOSE_DEFAULT_AVATAR = new TrackedEvent("Escolheu_avatar","Padrão");

        /**
         * From here on, both strings are full phrases, and each event has its own first string
         * instead of a shared group such as "Sala".
         */
        public static final TrackedEvent INVITE_P2P_TALK = new TrackedEvent("Convidou P2P","Convidou outro usuário para conversa P2P");
        // Enviou arquivos para a sala.
        public static final TrackedEvent SEND_AUDIO = new TrackedEvent("Enviou Audio","Enviou arquivo de audio para a sala");
        public static final TrackedEvent SEND_VIDEO = new TrackedEvent("Enviou Video","Enviou arquivo de video para a sala");
        public static final TrackedEvent SEND_PICTURE = new TrackedEvent("Enviou Imagem","Enviou arquivo de imagem da galeria para a sala");
        public static final TrackedEvent SEND_PHOTO = new TrackedEvent("Enviou Imagem da Camera","Enviou arquivo de imagem da camera para a sala");

        // Eventos de permissões negadas ou aceitas.
        public static final TrackedEvent SD_PERMISSION_DENY = new TrackedEvent("Negou Permissão SD","Negou Permissão para gravar e escrever no cartão SD");
        /**
         * Each permission has a deny and an accept event that differ only in the leading verb of
         * both strings. A new permission therefore needs both constants added together.
         */
        public static final TrackedEvent SD_PERMISSION_ACCEPT = new TrackedEvent("Aceitou Permissão SD","Aceitou Permissão para gravar e escrever no cartão SD");

        public static final TrackedEvent MIC_PERMISSION_DENY = new TrackedEvent("Negou Permissão MIC","Negou Permissão para usar Microfone");
        public static final TrackedEvent MIC_PERMISSION_ACCEPT = new TrackedEvent("Aceitou Permissão MIC","Aceitou Permissão para usar Microfone");

        public static final TrackedEvent SMS_PERMISSION_DENY = new TrackedEvent("Negou Permissão SMS","Negou Permissão para ler e escrever SMS");
        public static final TrackedEvent SMS_PERMISSION_ACCEPT = new TrackedEvent("Aceitou Permissão SMS","Aceitou Permissão para ler e escrever SMS");

        public static final TrackedEvent PHONE_PERMISSION_DENY = new TrackedEvent("Negou Permissão Telefone","Negou Permissão para ler o status do telefone");
        public static final TrackedEvent PHONE_PERMISSION_ACCEPT = new TrackedEvent("Aceitou Permissão Telefone","Aceitou Permissão para ler o status do telefone");

        public static final TrackedEvent GPS_PERMISSION_DENY = new TrackedEvent("Negou Permissão GPS","Negou Permissão para usar o sistema de geolocalização");
        public static final TrackedEvent GPS_PERMISSION_ACCEPT = new TrackedEvent("Aceitou Permissão GPS","Aceitou Permissão para usar o sistema de geolocalização");

        public static final TrackedEvent CONTACTCS_PERMISSION_DENY = new TrackedEvent("Negou Permissão Contatos","Negou Permissão para ler e escrever contatos");
        public static final TrackedEvent CONTACTCS_PERMISSION_ACCEPT = new TrackedEvent("Aceitou Permissão Contatos","Aceitou Permissão para ler e escrever contatos");

        /**
         * Stands apart from the accept/deny pairs and names no single permission.
         */
        public static final TrackedEvent CONFIG_SCREEN_ADJUST_PERMISSION = new TrackedEvent("Configurar Permissões","Voltou atrás em alguma permissão");

        public static final TrackedEvent BANISH_USER = new TrackedEvent("Banir Usuário","Baniu algum usuário");

        //Enviou feedback / sugestões
        public static final TrackedEvent SEND_GOOD_SUGGESTION = new TrackedEvent("FeedBack Positivo","Usuário enviou sugestão / feedback contente");
        /**
         * The three feedback events differ by sentiment in both strings. There is no factory here,
         * so the sentiment is decided by which constant the caller picks.
         */
        public static final TrackedEvent SEND_INDIFFERENT_SUGGESTION = new TrackedEvent("FeedBack Indiferente","Usuário enviou sugestão / feedback indiferente");
        public static final TrackedEvent SEND_BAD_SUGGESTION = new TrackedEvent("FeedBack Negativo","Usuário enviou sugestão / feedback insatisfeito");
    }

}
